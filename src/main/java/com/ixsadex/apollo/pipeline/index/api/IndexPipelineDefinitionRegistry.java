/*
 * Declares the registry type for index pipeline definitions, a PipelineDefinitionRegistry
 * specialized to IndexPipelineDefinition.
 */
package com.ixsadex.apollo.pipeline.index.api;

import com.ixsadex.apollo.pipeline.IndexPipelineDefinition;
import com.ixsadex.apollo.pipeline.PipelineDefinitionRegistry;

public interface IndexPipelineDefinitionRegistry extends PipelineDefinitionRegistry<IndexPipelineDefinition> {
}
