/*
 * Read-write item store for index pipeline definitions, adding no members.
 */
package com.ixsadex.apollo.pipeline.index.api;

import com.ixsadex.apollo.pipeline.IndexPipelineDefinition;
import com.ixsadex.apollo.store.ItemReadWriteStore;

public interface IndexPipelineDefinitionReadWriteStore extends ItemReadWriteStore<IndexPipelineDefinition> {


}
