package com.ixsadex.connectors.salesforce.wrapper;

/**
 * Raw answer of a Salesforce HTTP request: status, body and the API usage header
 * ("Sforce-Limit-Info", e.g. "api-usage=18/5000").
 */
public class SalesforceResponseWrapper {
  public int httpStatus;
  public String body;
  public String apiUsageHeader;
}
