/*
 * Thrown for an HTTP 404 answer from Jive, carrying only a message.
 */
package com.ixsadex.connectors.jive.exception;

/**
 * Jive answered HTTP 404.
 */
public class JiveNotFoundException extends JiveException {

  private static final long serialVersionUID = 1L;

  public JiveNotFoundException(String message) {
    super(message);
  }
}
