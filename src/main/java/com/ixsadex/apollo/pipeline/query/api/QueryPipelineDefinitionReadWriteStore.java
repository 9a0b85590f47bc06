package com.ixsadex.apollo.pipeline.query.api;

import com.ixsadex.apollo.pipeline.QueryPipelineDefinition;
import com.ixsadex.apollo.store.ItemReadWriteStore;

/**
 * Storage facility for {@link QueryPipelineDefinition}s that offers read/write access.
 */
public interface QueryPipelineDefinitionReadWriteStore extends ItemReadWriteStore<QueryPipelineDefinition> {
}
