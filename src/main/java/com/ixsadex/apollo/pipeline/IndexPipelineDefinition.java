/*
 * Index pipeline variant of PipelineDefinition. Jackson builds it from the id, stages and
 * properties keys, while the package-private constructor lets newId carry extra JSON keys over as
 * well.
 */
package com.ixsadex.apollo.pipeline;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class IndexPipelineDefinition extends PipelineDefinition<IndexPipelineDefinition>
{
    @JsonCreator
    public IndexPipelineDefinition(@JsonProperty("id") String id,
                                   @JsonProperty("stages") List<StageConfig> stageConfigurations,
                                   @JsonProperty("properties") Map<String, String> properties)
    {
        super(id, stageConfigurations, properties);
    }

    @VisibleForTesting
    public IndexPipelineDefinition(String id, List<StageConfig> stageConfigs)
    {
        // Passes an empty, immutable properties map, which the base constructor copies into a
        // mutable one.
        this(id, stageConfigs, Collections.emptyMap());
    }

    IndexPipelineDefinition(String id, List<StageConfig> stageConfigurations, Map<String, String> properties, Map<String, Object> additionalProperties)
    {
        super(id, stageConfigurations, properties, additionalProperties);
    }

    @Override
    public IndexPipelineDefinition newId(String id)
    {
        // The base constructors copy the stage list and both maps, so the renamed definition
        // shares no mutable state with this one.
        return new IndexPipelineDefinition(id, getStageConfigurations(), getProperties(), getAdditionalProperties());
    }

    @Override
    public PipelineDefinitionFactory<IndexPipelineDefinition> getFactory()
    {
        return IndexPipelineDefinition::new;
    }
}
