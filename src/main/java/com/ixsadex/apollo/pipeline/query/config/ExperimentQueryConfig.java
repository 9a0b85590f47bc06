/*
 * Holds the settings of an experiment-query stage: an instance ID passed to StageConfig and a
 * default experiment ID. Jackson reads and writes it as JSON, and the Annotations markers describe
 * it for the schema.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

/**
 * Define an experiment query config
 */
@JsonTypeName(ExperimentQueryConfig.TYPE)
@Annotations.Schema(type = ExperimentQueryConfig.TYPE,
  title = "Experiment Query Parameters",
  description = "Add query parameters from a selected variant of a running experiment.")
public class ExperimentQueryConfig extends StageConfig {

  /**
   * Shared by the Jackson type name and the schema type, so the two always match.
   */
  public static final String TYPE = "experiment-query";

  @Annotations.SchemaProperty(title = "Default Experiment ID")
  private final String defaultExperimentId;

  /**
   * Jackson builds the stage here; a missing defaultExperimentId key arrives as null and is stored
   * unchanged.
   */
  @JsonCreator
  public ExperimentQueryConfig(@JsonProperty("id") final String id,
                               @JsonProperty("defaultExperimentId") final String defaultExperimentId) {
    super(id);
    this.defaultExperimentId = defaultExperimentId;
  }

  /**
   * The default experiment ID of this stage.
   */
  @JsonProperty("defaultExperimentId")
  public String getDefaultExperimentId() {
    return this.defaultExperimentId;
  }
}
