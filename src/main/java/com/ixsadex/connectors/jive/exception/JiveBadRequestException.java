/*
 * Thrown for an HTTP 400 answer from Jive, carrying only a message.
 */
package com.ixsadex.connectors.jive.exception;

/**
 * Jive answered HTTP 400.
 */
public class JiveBadRequestException extends JiveException {

  private static final long serialVersionUID = 1L;

  public JiveBadRequestException(String message) {
    super(message);
  }
}
