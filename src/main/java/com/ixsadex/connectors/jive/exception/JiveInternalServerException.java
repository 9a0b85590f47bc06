/*
 * Thrown for an HTTP 500 answer from Jive, carrying only a message.
 */
package com.ixsadex.connectors.jive.exception;

/**
 * Jive answered HTTP 500.
 */
public class JiveInternalServerException extends JiveException {

  private static final long serialVersionUID = 1L;

  public JiveInternalServerException(String message) {
    super(message);
  }
}
