package com.ixsadex.connectors.servicenow.exception;

/**
 * A ServiceNow call that could not be completed.
 */
public class ServiceNowException extends Exception {

  private static final long serialVersionUID = 1L;

  public ServiceNowException(String message) {
    super(message);
  }
}
