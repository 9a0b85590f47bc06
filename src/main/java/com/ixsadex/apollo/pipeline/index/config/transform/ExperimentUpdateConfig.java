/*
 * Holds the settings of a pipeline stage that updates a running experiment from document values,
 * bound to JSON by Jackson through the annotated constructor and getters. It names a default
 * experiment ID, the document fields that carry the experiment and variant IDs, and whether
 * messages are passed on to the next stage.
 */
package com.ixsadex.apollo.pipeline.index.config.transform;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

@JsonTypeName(ExperimentUpdateConfig.TYPE)
@Schema(
    type = ExperimentUpdateConfig.TYPE,
    title = "Update Experiment",
    description = "Update a running experiment with document values.",
    category = "Advanced",
    categoryPriority = 2
)
public class ExperimentUpdateConfig extends StageConfig {
  public static final String TYPE = "experiment-update";
  @SchemaProperty(
      title = "Default Experiment ID"
  )
  private final String defaultExperimentId;
  @SchemaProperty(
      title = "Field With Experiment ID"
  )
  private final String experimentIdField;

  @SchemaProperty(
      title = "Field With Variant ID"
  )
  private final String experimentVariantField;

  @SchemaProperty(
      title = "Forward Messages to the Next Stage",
      defaultValue = "false"
  )
  private final boolean forward;

  /**
   * The three string settings are stored as given and may stay null; only the forward flag gets a
   * default.
   */
  @JsonCreator
  public ExperimentUpdateConfig(@JsonProperty("id") final String id,
                                @JsonProperty("defaultExperimentId") final String defaultExperimentId,
                                @JsonProperty("experimentIdField") final String experimentIdField,
                                @JsonProperty("experimentVariantField") final String experimentVariantField,
                                @JsonProperty("forward") final Boolean forward) {
    super(id);
    this.defaultExperimentId = defaultExperimentId;
    this.experimentIdField = experimentIdField;
    this.experimentVariantField = experimentVariantField;
    // A missing forward key arrives as null and becomes false, matching the schema default.
    if (forward != null) {
      this.forward = forward;
    } else {
      this.forward = false;
    }
  }

  /**
   * The explicit property name keeps the JSON key as forward even though the getter is named
   * getForward and returns a primitive.
   */
  @JsonProperty("forward")
  public boolean getForward() {
    return forward;
  }

  @JsonProperty("defaultExperimentId")
  public String getDefaultExperimentId() {
    return defaultExperimentId;
  }

  @JsonProperty("experimentIdField")
  public String getExperimentIdField() {
    return experimentIdField;
  }

  @JsonProperty("experimentVariantField")
  public String getExperimentVariantField() {
    return experimentVariantField;
  }
}
