/*
 * Keeps a variant's id as a fixed property and collects every other JSON property into an ordered
 * map. Jackson writes that map back out as top-level properties.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

/** One variant of an Experiment; its settings are additional properties. */
public class ExperimentVariant {
  private final String id;
  /**
   * A LinkedHashMap, so the properties are written back in the order they were read or set.
   */
  private final Map<String, Object> additionalProperties = new LinkedHashMap<>();

  @JsonCreator
  public ExperimentVariant(@JsonProperty("id") String id) {
    this.id = id;
  }

  @JsonProperty("id")
  public String getId() {
    return id;
  }

  @JsonAnyGetter
  public Map<String, Object> getAdditionalProperties() {
    return additionalProperties;
  }

  /**
   * Jackson calls this once for each JSON property other than id. A repeated key replaces the
   * earlier value.
   */
  @JsonAnySetter
  public void setAdditionalProperty(String key, Object value) {
    additionalProperties.put(key, value);
  }

  @Override
  public String toString() {
    return "ExperimentVariant{id='" + id + "', " + additionalProperties + "}";
  }
}
