/*
 * Thrown for an HTTP 403 answer from Jive, carrying only a message.
 */
package com.ixsadex.connectors.jive.exception;

/**
 * Jive answered HTTP 403.
 */
public class JiveForbiddenException extends JiveException {

  private static final long serialVersionUID = 1L;

  public JiveForbiddenException(String message) {
    super(message);
  }
}
