package com.ixsadex.connectors.salesforce.exception;

/**
 * A query or its data is not valid for the concept being crawled.
 */
public class SalesforceInvalidSOQLException extends Exception {

  private static final long serialVersionUID = 1L;

  public SalesforceInvalidSOQLException(String message) {
    super(message);
  }

  public SalesforceInvalidSOQLException(String message, Throwable cause) {
    super(message, cause);
  }
}
