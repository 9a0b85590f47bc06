/*
 * Holds the settings of an "apollo" stage, which calls another indexing pipeline. It names the
 * target collection and the pipeline ID, stores both as given and writes them back under the same
 * JSON keys the constructor reads.
 */
package com.ixsadex.apollo.pipeline.index.config.route;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

@JsonTypeName(ApolloStageConfig.TYPE)
@Annotations.Schema(
  type = ApolloStageConfig.TYPE,
  title = "Call Pipeline",
  description = "Call another Fusion indexing pipeline",
  category = "Advanced",
  categoryPriority = 2)
public class ApolloStageConfig extends StageConfig {

  /**
   * A fixed serialVersionUID keeps Java serialization compatible while the field layout stays the
   * same.
   */
  private static final long serialVersionUID = -1420620579228847745L;

  public static final String TYPE = "apollo";


  /**
   * Protected so that subclasses can read it directly. It is marked required in the schema, but
   * the constructor does not check for null.
   */
  @Annotations.SchemaProperty(title = "Collection", required = true)
  protected final String collection;

  @Annotations.SchemaProperty(title = "Pipeline ID", required = true)
  protected final String pipeline;

  @JsonCreator
  public ApolloStageConfig(@JsonProperty("id") String id,
                           @JsonProperty("pipeline") String pipeline,
                           @JsonProperty("collection") String collection)
  {
    super(id);
    this.pipeline = pipeline;
    this.collection = collection;
  }

  @JsonProperty("collection")
  public String getCollection() {
    return collection;
  }

  @JsonProperty("pipeline")
  public String getPipeline() {
    return pipeline;
  }
}
