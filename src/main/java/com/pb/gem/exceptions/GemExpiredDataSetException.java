package com.pb.gem.exceptions;

/**
 * A dataset whose expiry date has passed.
 */
public class GemExpiredDataSetException extends GemException {

    public GemExpiredDataSetException(String message) {
        super(message);
    }
}
