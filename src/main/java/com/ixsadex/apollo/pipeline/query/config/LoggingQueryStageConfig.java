/*
 * Holds the single optional flag of a stage that writes query parameters to the log; Jackson reads
 * it from JSON through the annotated constructor.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

@JsonTypeName(LoggingQueryStageConfig.TYPE)
@Schema(
    type = LoggingQueryStageConfig.TYPE,
    title = "Logging",
    description = "This stage simply writes out the query params to the log",
    category = "Troubleshooting",
    categoryPriority = 3
)
public class LoggingQueryStageConfig extends StageConfig {

  /**
   * Fixes the Java serialization version for this class.
   */
  private static final long serialVersionUID = -6567408657569427059L;
  public static final String TYPE = "query-logging";

  /**
   * The false default exists only in the schema, so an omitted value stays null.
   */
  @SchemaProperty(title = "Detailed Logging", defaultValue = "false")
  private final Boolean detailed;

  @JsonCreator
  public LoggingQueryStageConfig(@JsonProperty("id") String id,
                                 @JsonProperty("detailed") Boolean detailed) {
    super(id);
    this.detailed = detailed;
  }

  @JsonProperty("detailed")
  public Boolean getDetailed() {
    // May return null, so callers that unbox the result must handle a missing flag.
    return detailed;
  }
}
