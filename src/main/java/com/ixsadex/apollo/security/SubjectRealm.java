/*
 * Holds which security realm authenticated a subject and the principal it knows the subject as, as
 * a value that Jackson reads and writes through the annotated constructor and getters. Two
 * instances are equal when all four fields are equal, including the data map.
 */
package com.ixsadex.apollo.security;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The security realm that authenticated a subject: its type (e.g. "native", "ldap"), name, the
 * principal it knows the user as, and realm-specific data.
 */
public class SubjectRealm {
  private final String type;
  private final String name;
  private final String principal;
  private final Map<String, Object> data;

  @JsonCreator
  public SubjectRealm(@JsonProperty("type") String type, @JsonProperty("name") String name,
                      @JsonProperty("principal") String principal, @JsonProperty("data") Map<String, Object> data) {
    this.type = type;
    this.name = name;
    this.principal = principal;
    // A null map becomes an empty map, so data is never null. Any other map is copied, so later
    // changes to the caller's map do not reach this object.
    this.data = data == null ? Collections.emptyMap() : new HashMap<>(data);
  }

  @JsonProperty
  public String getType() {
    return type;
  }

  @JsonProperty
  public String getName() {
    return name;
  }

  @JsonProperty
  public String getPrincipal() {
    return principal;
  }

  @JsonProperty
  public Map<String, Object> getData() {
    return data;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof SubjectRealm)) return false;
    SubjectRealm that = (SubjectRealm) o;
    return Objects.equals(type, that.type) && Objects.equals(name, that.name)
        && Objects.equals(principal, that.principal) && Objects.equals(data, that.data);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, name, principal, data);
  }

  @Override
  public String toString() {
    // The data map is not part of this text, unlike equals and hashCode.
    return "SubjectRealm{type='" + type + "', name='" + name + "', principal='" + principal + "'}";
  }
}
