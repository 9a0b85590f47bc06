package com.ixsadex.connectors.servicenow.wrapper;

/**
 * The OAuth token response of a ServiceNow instance; field names follow the JSON keys.
 */
public class ServiceNowOAuthResponseWrapper {
  public String access_token;
  public String refresh_token;
  public String token_type;
  public long expires_in;
}
