/*
 * Holds the on/off state and parameters of one named feature for one collection as mutable public
 * fields. Unknown JSON properties are ignored when it is read. equals and hashCode use all four
 * fields.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A named feature of a collection (e.g. "signals", "partitionByTime") with its parameters and
 * whether it is enabled.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Feature {
  @JsonProperty("name")
  public String name;
  @JsonProperty("collectionId")
  public String collectionId;
  @JsonProperty("params")
  public Map<String, Object> params;
  @JsonProperty("enabled")
  public boolean enabled;

  @JsonCreator
  public Feature(@JsonProperty("name") String name,
                 @JsonProperty("collectionId") String collectionId,
                 @JsonProperty("params") Map<String, Object> params,
                 @JsonProperty("enabled") boolean enabled) {
    this.name = name;
    this.collectionId = collectionId;
    // A null params becomes a new empty map. A non-null map is kept by reference, so later changes
    // made through the caller's map show up in this feature.
    this.params = params == null ? new HashMap<>() : params;
    this.enabled = enabled;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Compares exact classes, so an instance of a subclass is never equal to a plain Feature.
    if (o == null || getClass() != o.getClass()) return false;
    Feature feature = (Feature) o;
    return enabled == feature.enabled && Objects.equals(name, feature.name)
        && Objects.equals(collectionId, feature.collectionId) && Objects.equals(params, feature.params);
  }

  @Override
  public int hashCode() {
    // The hash covers the mutable params and enabled fields. Changing either after the feature has
    // been put in a HashSet or used as a HashMap key makes it impossible to find there.
    return Objects.hash(name, collectionId, params, enabled);
  }

  @Override
  public String toString() {
    return "Feature{name='" + name + "', collectionId='" + collectionId + "', params=" + params
        + ", enabled=" + enabled + "}";
  }
}
