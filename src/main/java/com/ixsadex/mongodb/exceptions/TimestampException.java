package com.ixsadex.mongodb.exceptions;

/**
 * The oplog timestamp to start from could not be read or stored.
 */
public class TimestampException extends Exception {
    private static final long serialVersionUID = 1L;

    public TimestampException(String message) {
        super(message);
    }
}
