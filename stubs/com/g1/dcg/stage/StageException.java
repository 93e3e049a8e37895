// Stand-in for the host server's API.
package com.g1.dcg.stage;

/** A stage failure. */
public class StageException extends Exception {
}
