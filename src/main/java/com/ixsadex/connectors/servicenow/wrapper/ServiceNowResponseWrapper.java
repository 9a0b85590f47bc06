package com.ixsadex.connectors.servicenow.wrapper;

/**
 * Raw answer of a ServiceNow HTTP request: status code and body bytes.
 */
public class ServiceNowResponseWrapper {
  public int httpStatus;
  public byte[] body;
}
