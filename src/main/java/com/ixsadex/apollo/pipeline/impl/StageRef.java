/*
 * Stage configuration that holds only an id and points at a shared stage defined elsewhere;
 * Jackson selects it when the JSON type name is "ref".
 */
package com.ixsadex.apollo.pipeline.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

/**
 * Reference to an existing shared/standalone stage.
 */
@JsonTypeName(StageRef.TYPE)
@Annotations.Schema(
  type = StageRef.TYPE,
  title = "Reference to a standalone stage",
  description = "This stage type acts as a reference to an existing shared/standalone stage")
public class StageRef extends StageConfig {

  public static final String TYPE = "ref";

  /**
   * Jackson builds the instance from the JSON "id" property alone.
   */
  @JsonCreator
  public StageRef(@JsonProperty("id") String id) {
    super(id);
  }
}
