package com.ixsadex.apollo.security;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * The security realm a subject was authenticated by. Borrowed minimal form (owner: apollo.other).
 */
public class SubjectRealm {
  private final String name;
  private final String type;
  private final String principal;
  private final Map<String, Object> attributes;

  @JsonCreator
  public SubjectRealm(@JsonProperty("name") String name, @JsonProperty("type") String type,
                      @JsonProperty("principal") String principal, @JsonProperty("attributes") Map<String, Object> attributes) {
    this.name = name;
    this.type = type;
    this.principal = principal;
    this.attributes = attributes;
  }

  @JsonProperty("name")
  public String getName() {
    return name;
  }

  @JsonProperty("type")
  public String getType() {
    return type;
  }

  @JsonProperty("principal")
  public String getPrincipal() {
    return principal;
  }

  @JsonProperty("attributes")
  public Map<String, Object> getAttributes() {
    return attributes;
  }
}
