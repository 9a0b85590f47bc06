package com.ixsadex.connectors.jive.exception;

/**
 * A failed call to the Jive REST API or a response the connector cannot use.
 */
public class JiveException extends Exception {

  private static final long serialVersionUID = 1L;

  public JiveException(String message) {
    super(message);
  }

  public JiveException(String message, Throwable cause) {
    super(message, cause);
  }
}
