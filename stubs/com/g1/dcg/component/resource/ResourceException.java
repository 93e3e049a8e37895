// Stand-in for the host server's API.
package com.g1.dcg.component.resource;

/** A resource that could not be had. */
public class ResourceException extends Exception {

    public ResourceException(String message) {
        super(message);
    }
}
