package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.objects.Entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An experiment as run by the experiment runners: its kind ("bandits", "aggregation", "spark",
 * ...), how long it runs (seconds, 0 for no limit) and the variants it compares. Runner-specific
 * settings are additional properties.
 */
public class Experiment implements Entity {
  private static final long serialVersionUID = 1L;

  private final String id;
  private final String type;
  private final long runningTime;
  private final List<ExperimentVariant> variants;
  private final Map<String, Object> additionalProperties = new LinkedHashMap<>();

  @JsonCreator
  public Experiment(@JsonProperty("id") String id,
                    @JsonProperty("type") String type,
                    @JsonProperty("runningTime") Long runningTime,
                    @JsonProperty("variants") List<ExperimentVariant> variants) {
    this.id = id;
    this.type = type;
    this.runningTime = runningTime == null ? 0L : runningTime;
    this.variants = variants == null ? new ArrayList<>() : new ArrayList<>(variants);
  }

  @Override
  @JsonProperty("id")
  public String getId() {
    return id;
  }

  @JsonProperty("type")
  public String getType() {
    return type;
  }

  /** Maximum running time in seconds; 0 or less means no limit. */
  @JsonProperty("runningTime")
  public long getRunningTime() {
    return runningTime;
  }

  @JsonProperty("variants")
  public List<ExperimentVariant> getVariants() {
    return variants;
  }

  /** The variant with that id, or null. */
  public ExperimentVariant getVariant(String variantId) {
    return variants.stream().filter(v -> v.getId().equals(variantId)).findFirst().orElse(null);
  }

  @Override
  @JsonAnyGetter
  public Map<String, Object> getAdditionalProperties() {
    return additionalProperties;
  }

  @Override
  @JsonAnySetter
  public void setAdditionalProperty(String key, Object value) {
    additionalProperties.put(key, value);
  }

  @Override
  public String toString() {
    return "Experiment{id='" + id + "', type='" + type + "', runningTime=" + runningTime + ", variants=" + variants
        + ", " + additionalProperties + "}";
  }
}
