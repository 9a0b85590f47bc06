/*
 * Configures a stage that hands the request to another query pipeline, optionally naming the
 * collection and Solr handler to use. The three setting names are private constants reused by the
 * schema annotations, the constructor parameters and the getters, so the JSON and schema keys stay
 * the same strings. Values are stored exactly as Jackson supplies them.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

@JsonTypeName(RunQueryPipelineStageConfig.TYPE)
@Schema(type = RunQueryPipelineStageConfig.TYPE,
        title = "Call Pipeline",
        description = "Call another Fusion query pipeline"
)
public class RunQueryPipelineStageConfig extends StageConfig {
    /**
     * Renaming one of these changes the schema name, the accepted JSON property and the written
     * JSON property together.
     */
    private static final String PIPELINE_TO_RUN = "pipelineToRun";
    private static final String COLLECTION = "collection";
    private static final String SOLR_HANDLER = "solrHandler";

    public final static String TYPE = "run-query-pipeline";

    /**
     * The schema default is an empty string, but an absent property reaches the constructor as
     * null and stays null, so readers may see either null or "" for an unset value; the same holds
     * for collection and solrHandler.
     */
    @SchemaProperty(title = "Query Pipeline to Call",
                    defaultValue = "",
                    name = RunQueryPipelineStageConfig.PIPELINE_TO_RUN,
                    required = true)
    private final String pipelineToRun;

    @SchemaProperty(title = "Collection to Query",
                    defaultValue = "",
                    name = RunQueryPipelineStageConfig.COLLECTION)
    private final String collection;

    @SchemaProperty(title = "Solr Handler to Use",
                    defaultValue = "",
                    name = RunQueryPipelineStageConfig.SOLR_HANDLER)
    private final String solrHandler;

    @JsonCreator
    public RunQueryPipelineStageConfig(@JsonProperty("id") String id,
                                       @JsonProperty(RunQueryPipelineStageConfig.PIPELINE_TO_RUN) String pipelineToRun,
                                       @JsonProperty(RunQueryPipelineStageConfig.COLLECTION) String collection,
                                       @JsonProperty(RunQueryPipelineStageConfig.SOLR_HANDLER) String solrHandler) {
        super(id);
        this.pipelineToRun = pipelineToRun;
        this.collection = collection;
        this.solrHandler = solrHandler;
    }

    @JsonProperty(RunQueryPipelineStageConfig.PIPELINE_TO_RUN)
    public String getPipelineToRun() {
        return pipelineToRun;
    }

    @JsonProperty(RunQueryPipelineStageConfig.COLLECTION)
    public String getCollection() {
        return collection;
    }

    @JsonProperty(RunQueryPipelineStageConfig.SOLR_HANDLER)
    public String getSolrHandler() {
        return solrHandler;
    }

    /**
     * Lists the three settings but not the stage id.
     */
    @Override
    public String toString() {
        return "RunQueryPipelineStageConfig{" +
                "pipelineToRun='" + pipelineToRun + '\'' +
                ", collection='" + collection + '\'' +
                ", solrHandler='" + solrHandler + '\'' +
                '}';
    }
}
