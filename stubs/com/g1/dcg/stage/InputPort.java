// Stand-in for the host server's API.
package com.g1.dcg.stage;

/** Records flowing into a stage. */
public interface InputPort {

    /** The next record, or null when there is none left. */
    DataMap read();
}
