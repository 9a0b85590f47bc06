/*
 * Unchecked exception for a rejected DataSource; because it extends IllegalArgumentException,
 * callers need not declare it.
 */
package com.ixsadex.connectors;

public class InvalidDataSourceException extends IllegalArgumentException {

    public InvalidDataSourceException(String message) {
        super(message);
    }

    public InvalidDataSourceException(Throwable cause) {
        super(cause);
    }

    public InvalidDataSourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
