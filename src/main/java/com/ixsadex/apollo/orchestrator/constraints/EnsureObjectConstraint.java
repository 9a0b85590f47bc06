package com.ixsadex.apollo.orchestrator.constraints;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.names.FusionResource;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An object (collection, pipeline, job...) must exist in the context of an app. It is created
 * from the given instance when that is not empty, else from a copy of the template resource.
 */
public class EnsureObjectConstraint extends Constraint {
  public static final String TYPE = "ensure-object";

  private final FusionResource targetResource;
  private final FusionResource appResource;
  private final Map<String, Object> instance;
  private final FusionResource template;

  @JsonCreator
  public EnsureObjectConstraint(@JsonProperty("id") String id,
                                @JsonProperty("queryParams") List<QueryParam> queryParams,
                                @JsonProperty("targetResource") FusionResource targetResource,
                                @JsonProperty("appResource") FusionResource appResource,
                                @JsonProperty("instance") Map<String, Object> instance,
                                @JsonProperty("template") FusionResource template) {
    super(id, queryParams);
    this.targetResource = targetResource;
    this.appResource = appResource;
    this.instance = instance == null ? Collections.emptyMap() : new LinkedHashMap<>(instance);
    this.template = template;
  }

  @Override
  public String getType() {
    return TYPE;
  }

  @JsonProperty("targetResource")
  public FusionResource getTargetResource() {
    return targetResource;
  }

  @JsonProperty("appResource")
  public FusionResource getAppResource() {
    return appResource;
  }

  /** The object to create, as a JSON map; empty when the template is used instead. */
  @JsonProperty("instance")
  public Map<String, Object> getInstance() {
    return instance;
  }

  @JsonProperty("template")
  public FusionResource getTemplate() {
    return template;
  }

  @Override
  public String toString() {
    return "EnsureObjectConstraint{id=" + getId() + ", target=" + targetResource + ", app=" + appResource
        + ", template=" + template + "}";
  }
}
