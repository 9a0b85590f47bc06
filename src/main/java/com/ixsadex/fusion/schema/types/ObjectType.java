/*
 * Object schema property that holds named sub-properties and the names of the required ones. Both
 * are kept in insertion order when the defaults are used.
 */
package com.ixsadex.fusion.schema.types;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * An object property: named sub-properties, some of them required.
 */
public class ObjectType extends AnyType {
  public static final String TYPE = "object";

  private Map<String, AnyType> properties = new LinkedHashMap<>();
  private Set<String> required = new LinkedHashSet<>();

  @Override
  public String getType() {
    return TYPE;
  }

  public Map<String, AnyType> getProperties() {
    return properties;
  }

  /**
   * Both setters replace null with a new empty collection, so the getters never return null. A
   * non-null argument is stored as passed, so the caller's collection and this schema share it.
   */
  public void setProperties(Map<String, AnyType> properties) {
    this.properties = properties == null ? new LinkedHashMap<>() : properties;
  }

  public Set<String> getRequired() {
    return required;
  }

  public void setRequired(Set<String> required) {
    this.required = required == null ? new LinkedHashSet<>() : required;
  }
}
