package com.ixsadex.connectors;

/**
 * A failure of a connector, its jobs or their datasources.
 */
public class ConnectorException extends Exception {

  private static final long serialVersionUID = 1L;

  public ConnectorException(String message) {
    super(message);
  }

  public ConnectorException(Throwable cause) {
    super(cause);
  }

  public ConnectorException(String message, Throwable cause) {
    super(message, cause);
  }
}
