/*
 * Holds the resource that must be absent, built from JSON by Jackson; how it is deleted travels in
 * the query params passed to the base class.
 */
package com.ixsadex.apollo.orchestrator.constraints;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.names.FusionResource;

import java.util.List;

/**
 * An object must not exist (it is deleted, with the options given as query params).
 */
public class ObjectNonExistenceConstraint extends Constraint {
  /**
   * Returned by getType to name this constraint kind.
   */
  public static final String TYPE = "object-non-existence";

  private final FusionResource targetResource;

  @JsonCreator
  public ObjectNonExistenceConstraint(@JsonProperty("id") String id,
                                      @JsonProperty("queryParams") List<QueryParam> queryParams,
                                      @JsonProperty("targetResource") FusionResource targetResource) {
    super(id, queryParams);
    // Stored as given, with no null check.
    this.targetResource = targetResource;
  }

  @Override
  public String getType() {
    return TYPE;
  }

  @JsonProperty("targetResource")
  public FusionResource getTargetResource() {
    return targetResource;
  }

  @Override
  public String toString() {
    // Query params, which carry the delete options, are not shown.
    return "ObjectNonExistenceConstraint{id=" + getId() + ", target=" + targetResource + "}";
  }
}
