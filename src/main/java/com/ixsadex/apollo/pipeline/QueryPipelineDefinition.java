/*
 * Query pipeline variant of PipelineDefinition. Jackson builds it from the id, stages and
 * properties keys, while the package-private constructor lets newId keep any extra JSON keys too.
 */
package com.ixsadex.apollo.pipeline;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class QueryPipelineDefinition extends PipelineDefinition<QueryPipelineDefinition>
{
    @JsonCreator
    public QueryPipelineDefinition(@JsonProperty("id") String id,
                                   @JsonProperty("stages") List<StageConfig> stageConfigurations,
                                   @JsonProperty("properties") Map<String, String> properties)
    {
        super(id, stageConfigurations, properties);
    }

    @VisibleForTesting
    public QueryPipelineDefinition(String id, List<StageConfig> stageConfigs)
    {
        // Supplies an empty, immutable properties map, which the base constructor turns into its
        // own mutable copy.
        this(id, stageConfigs, Collections.emptyMap());
    }

    QueryPipelineDefinition(String id, List<StageConfig> stageConfigurations, Map<String, String> properties, Map<String, Object> additionalProperties)
    {
        super(id, stageConfigurations, properties, additionalProperties);
    }

    @Override
    public QueryPipelineDefinition newId(String id)
    {
        // The stage list and both maps are copied again by the base constructors, so the result
        // and this definition can be changed independently.
        return new QueryPipelineDefinition(id, getStageConfigurations(), getProperties(), getAdditionalProperties());
    }

    @Override
    public PipelineDefinitionFactory<QueryPipelineDefinition> getFactory()
    {
        return QueryPipelineDefinition::new;
    }
}
