package com.ixsadex.apollo.solr.response;

/**
 * A Solr response in a format that cannot be handled.
 */
public class UnsupportedResponseTypeException extends Exception {
  public UnsupportedResponseTypeException(String message) {
    super(message);
  }

  public UnsupportedResponseTypeException(String message, Throwable cause) {
    super(message, cause);
  }
}
