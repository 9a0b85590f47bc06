package com.ixsadex.connectors.salesforce.exception;

/**
 * A Salesforce REST call failed or returned something unusable.
 */
public class SalesforceApiException extends Exception {

  private static final long serialVersionUID = 1L;

  public SalesforceApiException(String message) {
    super(message);
  }

  public SalesforceApiException(String message, Throwable cause) {
    super(message, cause);
  }
}
