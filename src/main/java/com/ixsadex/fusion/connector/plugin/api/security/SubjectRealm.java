package com.ixsadex.fusion.connector.plugin.api.security;

import java.util.Collections;
import java.util.Map;

/**
 * The security realm a user signed in with (e.g. native, LDAP, SAML) and what it told about the
 * user.
 */
public class SubjectRealm {

  private final String type;
  private final String name;
  private final String principal;
  private final Map<String, Object> data;

  public SubjectRealm(String type, String name, String principal, Map<String, Object> data) {
    this.type = type;
    this.name = name;
    this.principal = principal;
    this.data = data == null ? Collections.emptyMap() : data;
  }

  public String getType() {
    return type;
  }

  public String getName() {
    return name;
  }

  public String getPrincipal() {
    return principal;
  }

  public Map<String, Object> getData() {
    return data;
  }

  @Override
  public String toString() {
    return "SubjectRealm{type='" + type + "', name='" + name + "', principal='" + principal + "'}";
  }
}
