/*
 * Entity with an id, name and description plus an open map of extra properties. The any-setter
 * puts every other JSON field into that map, and the any-getter writes them back flat.
 * newSystemGroup marks a group hidden and system by putting string flags into the same map.
 * Equality and hashing include the extra properties, so adding a flag changes both.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.objects.PossiblyHiddenEntity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A named group of objects that can be linked into apps. System groups are hidden.
 */
public class ObjectGroup implements PossiblyHiddenEntity {
  private static final long serialVersionUID = 1L;

  private final String id;
  private final String name;
  private final String description;
  /**
   * LinkedHashMap keeps properties in insertion order, so they serialize in the order they were
   * set or read.
   */
  private final Map<String, Object> additionalProperties = new LinkedHashMap<>();

  @JsonCreator
  public ObjectGroup(@JsonProperty("id") String id,
                     @JsonProperty("name") String name,
                     @JsonProperty("description") String description) {
    this.id = id;
    this.name = name;
    this.description = description;
  }

  /** A hidden group for objects that Fusion itself manages. */
  public static ObjectGroup newSystemGroup(String id, String name, String description) {
    ObjectGroup group = new ObjectGroup(id, name, description);
    // HIDDEN_PROPERTY is inherited through the implemented interface. Both flags are the string
    // "true", not a boolean.
    group.setAdditionalProperty(HIDDEN_PROPERTY, "true");
    group.setAdditionalProperty("system", "true");
    return group;
  }

  @Override
  @JsonProperty("id")
  public String getId() {
    return id;
  }

  @JsonProperty("name")
  public String getName() {
    return name;
  }

  @JsonProperty("description")
  public String getDescription() {
    return description;
  }

  @Override
  @JsonAnyGetter
  public Map<String, Object> getAdditionalProperties() {
    return additionalProperties;
  }

  @Override
  @JsonAnySetter
  public void setAdditionalProperty(String key, Object value) {
    // A repeated key overwrites its value, and null values are stored as given.
    additionalProperties.put(key, value);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ObjectGroup)) return false;
    ObjectGroup that = (ObjectGroup) o;
    // The extra properties take part, so a plain group and a system group with the same id, name
    // and description are unequal.
    return Objects.equals(id, that.id) && Objects.equals(name, that.name)
        && Objects.equals(description, that.description) && Objects.equals(additionalProperties, that.additionalProperties);
  }

  @Override
  public int hashCode() {
    // Changing the extra properties after a group is used as a hash key or set member changes its
    // hash.
    return Objects.hash(id, name, description, additionalProperties);
  }

  @Override
  public String toString() {
    // The extra properties print as a map inside the braces.
    return "ObjectGroup{id='" + id + "', name='" + name + "', description='" + description + "', " + additionalProperties + "}";
  }
}
