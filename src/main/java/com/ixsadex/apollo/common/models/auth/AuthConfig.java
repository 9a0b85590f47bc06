package com.ixsadex.apollo.common.models.auth;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * How to authenticate to a search cluster. Borrowed minimal form (owner: apollo.common).
 */
public class AuthConfig {
  public static final String NO_AUTH = "none";

  private final String authType;

  @JsonCreator
  public AuthConfig(@JsonProperty("authType") String authType) {
    this.authType = authType == null ? NO_AUTH : authType;
  }

  public static AuthConfig noAuth() {
    return new AuthConfig(NO_AUTH);
  }

  @JsonProperty("authType")
  public String getAuthType() {
    return authType;
  }
}
