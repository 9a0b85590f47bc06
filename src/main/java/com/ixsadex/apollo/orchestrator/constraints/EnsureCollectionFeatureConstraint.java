/*
 * Carries the collection, feature name, parameters and callback flag for enabling a feature, built
 * from JSON by Jackson and read back through the annotated getters; getType tells it apart from
 * other constraint kinds.
 */
package com.ixsadex.apollo.orchestrator.constraints;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.names.FusionResource;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A feature (e.g. "signals") must be enabled on a collection with the given parameters.
 */
public class EnsureCollectionFeatureConstraint extends Constraint {
  public static final String TYPE = "ensure-feature";

  private final FusionResource collection;
  private final String feature;
  private final Map<String, Object> payload;
  private final boolean doCallback;

  /**
   * Jackson calls this constructor, matching each JSON property to the parameter with the same
   * name; id and query params go to the base class.
   */
  @JsonCreator
  public EnsureCollectionFeatureConstraint(@JsonProperty("id") String id,
                                           @JsonProperty("queryParams") List<QueryParam> queryParams,
                                           @JsonProperty("collection") FusionResource collection,
                                           @JsonProperty("feature") String feature,
                                           @JsonProperty("payload") Map<String, ?> payload,
                                           @JsonProperty("doCallback") boolean doCallback) {
    super(id, queryParams);
    this.collection = collection;
    this.feature = feature;
    // A null payload becomes an immutable empty map; any other is copied shallowly, so the
    // caller's later changes do not show and key order is kept.
    this.payload = payload == null ? Collections.emptyMap() : new LinkedHashMap<>(payload);
    this.doCallback = doCallback;
  }

  @Override
  public String getType() {
    return TYPE;
  }

  @JsonProperty("collection")
  public FusionResource getCollection() {
    return collection;
  }

  @JsonProperty("feature")
  public String getFeature() {
    return feature;
  }

  /** The feature's parameters; empty for none. */
  @JsonProperty("payload")
  public Map<String, Object> getPayload() {
    return payload;
  }

  /** Whether enabling the feature runs its setup callback (e.g. creating its collections). */
  @JsonProperty("doCallback")
  public boolean isDoCallback() {
    return doCallback;
  }

  @Override
  public String toString() {
    // Payload, callback flag and query params are left out of the text.
    return "EnsureCollectionFeatureConstraint{id=" + getId() + ", collection=" + collection + ", feature=" + feature + "}";
  }
}
