/*
 * Configuration for the index-logging stage: a StageConfig with one optional detailed flag, which
 * Jackson selects when the type property is index-logging.
 */
package com.ixsadex.apollo.pipeline.index.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

/**
 * categoryPriority 3 is the same number as Category.TROUBLESHOOTING_PRIORITY.
 */
@JsonTypeName(LoggingIndexStageConfig.TYPE)
@Annotations.Schema(type = LoggingIndexStageConfig.TYPE, title = "Logging", description = "A stage that simply passes a document unchanged and logs it",
                    category = StageConfig.Category.TROUBLESHOOTING, categoryPriority = 3)
public class LoggingIndexStageConfig extends StageConfig {

  private static final long serialVersionUID = -460251193496837854L;
  public static final String TYPE = "index-logging";

  /**
   * Boxed, so an absent JSON value leaves it null rather than the schema default of false, and
   * readers must handle null.
   */
  @Annotations.SchemaProperty(title = "Detailed Logging", defaultValue = "false")
  private final Boolean detailed;

  @JsonCreator
  public LoggingIndexStageConfig(@JsonProperty("id") String id, @JsonProperty("detailed") Boolean detailed) {
    super(id);
    this.detailed = detailed;
  }

  @JsonProperty("detailed")
  public Boolean getDetailed() {
    return detailed;
  }
}
