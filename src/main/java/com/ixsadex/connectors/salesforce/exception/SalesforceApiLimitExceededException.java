package com.ixsadex.connectors.salesforce.exception;

/**
 * The org's API request limit, as reported by Salesforce, is used up.
 */
public class SalesforceApiLimitExceededException extends Exception {

  private static final long serialVersionUID = 1L;

  public SalesforceApiLimitExceededException(String message) {
    super(message);
  }

  public SalesforceApiLimitExceededException(String message, Throwable cause) {
    super(message, cause);
  }
}
