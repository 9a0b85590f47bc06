package com.ixsadex.connectors.salesforce.dto;

/**
 * The OAuth token response; field names follow the JSON keys.
 */
public class SalesforceAccessTokenDTO extends SalesforceBaseDTO {
  private String access_token;
  private String instance_url;

  public String getAccess_token() {
    return access_token;
  }

  public String getInstance_url() {
    return instance_url;
  }
}
