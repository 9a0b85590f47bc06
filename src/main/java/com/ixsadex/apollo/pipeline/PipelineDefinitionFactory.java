package com.ixsadex.apollo.pipeline;

import java.util.List;
import java.util.Map;

/**
 * Builds a pipeline definition of a concrete kind (index or query) from its parts.
 */
@FunctionalInterface
public interface PipelineDefinitionFactory<T extends PipelineDefinition<T>> {
  T newPipelineDefinition(String id, List<StageConfig> stageConfigurations, Map<String, String> properties,
                          Map<String, Object> additionalProperties);
}
