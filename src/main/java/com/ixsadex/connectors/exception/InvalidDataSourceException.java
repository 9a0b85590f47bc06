/*
 * Unchecked because it extends IllegalArgumentException, so callers may throw it without declaring
 * it.
 */
package com.ixsadex.connectors.exception;

public class InvalidDataSourceException extends IllegalArgumentException {

    public InvalidDataSourceException(String s) {
        super(s);
    }

    public InvalidDataSourceException(Throwable cause) {
        super(cause);
    }

    public InvalidDataSourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
