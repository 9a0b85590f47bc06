package com.ixsadex.connectors.jive.wrapper;

/**
 * The OAuth token response of a Jive add-on; field names follow the JSON keys.
 */
public class JiveOauthResponseWrapper {
  public String access_token;
  public String refresh_token;
  public String token_type;
  public long expires_in;
}
