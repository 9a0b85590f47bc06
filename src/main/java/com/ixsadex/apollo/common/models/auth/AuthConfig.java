/*
 * Immutable, Jackson-bound and Java-serialisable holder of a cluster's authentication scheme and
 * optional credentials. It has value equality over all three fields.
 */
package com.ixsadex.apollo.common.models.auth;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

/**
 * Authentication settings of a search cluster: the scheme and, for BASIC, the credentials.
 * KERBEROS uses the JVM's JAAS login configuration.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AuthConfig implements Serializable {
  /**
   * A fixed serial version keeps instances written by Java serialisation readable as long as the
   * fields keep the same shape.
   */
  private static final long serialVersionUID = 1L;

  private final AuthType authType;
  private final String username;
  private final String password;

  @JsonCreator
  public AuthConfig(@JsonProperty("authType") AuthType authType,
                    @JsonProperty("username") String username,
                    @JsonProperty("password") String password) {
    // A null or missing authType is normalised to NONE, so getAuthType never returns null and
    // equals can compare the types with ==.
    this.authType = authType == null ? AuthType.NONE : authType;
    this.username = username;
    this.password = password;
  }

  /**
   * Shorthand for the NONE scheme with no credentials; it equals any AuthConfig built with a null
   * type and null credentials.
   */
  public static AuthConfig noAuth() {
    return new AuthConfig(AuthType.NONE, null, null);
  }

  @JsonProperty("authType")
  public AuthType getAuthType() {
    return authType;
  }

  @JsonProperty("username")
  public String getUsername() {
    return username;
  }

  @JsonProperty("password")
  public String getPassword() {
    return password;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof AuthConfig)) return false;
    AuthConfig that = (AuthConfig) o;
    // authType is an enum, so comparing references is enough; the password takes part in equality
    // even though toString hides it.
    return authType == that.authType && Objects.equals(username, that.username) && Objects.equals(password, that.password);
  }

  @Override
  public int hashCode() {
    return Objects.hash(authType, username, password);
  }

  @Override
  public String toString() {
    // the password is never printed
    return "AuthConfig{authType=" + authType + ", username='" + username + "'}";
  }
}
