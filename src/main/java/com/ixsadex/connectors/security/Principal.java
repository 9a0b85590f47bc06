package com.ixsadex.connectors.security;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Someone a document can be shared with: a user or a group, by name (as the source system names
 * it, e.g. "jane@example.com" or "DOMAIN\\sales").
 */
public class Principal {

  public enum Type {
    USER,
    GROUP
  }

  private final String name;
  private final Type type;

  @JsonCreator
  public Principal(@JsonProperty("name") String name, @JsonProperty("type") Type type) {
    this.name = name;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public Type getType() {
    return type;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Principal)) {
      return false;
    }
    Principal other = (Principal) o;
    return Objects.equals(name, other.name) && type == other.type;
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, type);
  }

  @Override
  public String toString() {
    return type + ":" + name;
  }
}
