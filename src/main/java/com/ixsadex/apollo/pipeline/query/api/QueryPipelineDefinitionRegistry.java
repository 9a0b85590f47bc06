/*
 * Registry of pipeline definitions, specialized to query pipeline definitions.
 */
package com.ixsadex.apollo.pipeline.query.api;

import com.ixsadex.apollo.pipeline.PipelineDefinitionRegistry;
import com.ixsadex.apollo.pipeline.QueryPipelineDefinition;

public interface QueryPipelineDefinitionRegistry extends PipelineDefinitionRegistry<QueryPipelineDefinition> {
}
