/*
 * Configures a stage by its id and an ordered list of parameter changes, which is read from and
 * written to JSON under params.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.collect.ImmutableList;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.Collections;
import java.util.List;

/**
 * Parameters to set on the query request, each with its update policy.
 */
@JsonTypeName(SetParamStageConfig.TYPE)
@Schema(type = SetParamStageConfig.TYPE, title = "Additional Query Parameters",
    description = "Set, append, default or remove query parameters", category = "Set Up", categoryPriority = 7)
public class SetParamStageConfig extends StageConfig {
  private static final long serialVersionUID = 1L;

  public static final String TYPE = "set-params";

  @SchemaProperty(title = "Parameters and Values")
  private final List<ParamAndValue> params;

  @JsonCreator
  public SetParamStageConfig(@JsonProperty("id") String id, @JsonProperty("params") List<ParamAndValue> params) {
    super(id);
    // A missing list becomes an empty one. A given list is copied into an immutable list, so later
    // changes to the caller's list don't reach the config, and Guava's copy rejects null entries
    // with a NullPointerException.
    this.params = params == null ? Collections.emptyList() : ImmutableList.copyOf(params);
  }

  @JsonProperty("params")
  public List<ParamAndValue> getParams() {
    return params;
  }
}
