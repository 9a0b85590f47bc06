package com.ixsadex.connectors.servicenow.exception;

/**
 * ServiceNow answered with an HTTP error; carries the status and the response body as message.
 */
public class ServiceNowRESTException extends ServiceNowException {

  private static final long serialVersionUID = 1L;

  private final int httpStatus;

  public ServiceNowRESTException(String message, int httpStatus) {
    super("HTTP " + httpStatus + ": " + message);
    this.httpStatus = httpStatus;
  }

  public int getHttpStatus() {
    return httpStatus;
  }
}
