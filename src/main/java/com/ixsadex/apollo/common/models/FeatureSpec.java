package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * The registered definition of a collection feature: its name, default parameters and the call
 * made when the feature changes for a collection.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FeatureSpec {
  @JsonProperty("name")
  public String name;
  @JsonProperty("defaults")
  public Map<String, Object> defaults;
  @JsonProperty("callback")
  public CallParams callback;

  public FeatureSpec(String name) {
    this(name, null);
  }

  @JsonCreator
  public FeatureSpec(@JsonProperty("name") String name, @JsonProperty("defaults") Map<String, Object> defaults) {
    this.name = name;
    this.defaults = defaults == null ? new HashMap<>() : new HashMap<>(defaults);
  }

  /** A disabled feature for the collection, with a copy of the default parameters. */
  public Feature newFeature(String collectionId) {
    return new Feature(name, collectionId, new HashMap<>(defaults), false);
  }

  @Override
  public String toString() {
    return "FeatureSpec{name='" + name + "', defaults=" + defaults + ", callback=" + callback + "}";
  }
}
