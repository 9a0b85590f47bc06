package com.ixsadex.mongodb.exceptions;

/**
 * The Solr server to write to could not be set up or reached.
 */
public class UnknownSolrServerException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnknownSolrServerException(Throwable cause) {
        super("Unable to use the Solr server: " + (cause == null ? null : cause.getMessage()), cause);
    }
}
