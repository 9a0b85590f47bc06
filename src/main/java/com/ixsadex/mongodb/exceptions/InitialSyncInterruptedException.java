package com.ixsadex.mongodb.exceptions;

/**
 * The initial sync was stopped before it went through every collection.
 */
public class InitialSyncInterruptedException extends Exception {
    private static final long serialVersionUID = 1L;

    public InitialSyncInterruptedException(String message) {
        super(message);
    }
}
