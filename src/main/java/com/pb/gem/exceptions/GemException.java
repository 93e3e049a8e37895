package com.pb.gem.exceptions;

/**
 * A Gem failure: a dataset that could not be registered or read.
 */
public class GemException extends RuntimeException {

    public GemException(String message) {
        super(message);
    }
}
