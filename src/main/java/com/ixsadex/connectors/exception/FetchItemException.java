/*
 * Checked exception that reports a failure to fetch one item; FetchItem keeps one in its exception
 * field.
 */
package com.ixsadex.connectors.exception;

public class FetchItemException extends Exception {
    private static final long serialVersionUID = 198765768329876234L;

    public FetchItemException(String msg) {
        super(msg);
    }

    public FetchItemException(Throwable t) {
        super(t);
    }

    public FetchItemException(String msg, Throwable t) {
        super(msg, t);
    }
}
