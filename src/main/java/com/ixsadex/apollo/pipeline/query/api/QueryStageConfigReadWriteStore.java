package com.ixsadex.apollo.pipeline.query.api;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.store.ItemReadWriteStore;

/**
 * Storage facility for query stage configurations ({@link StageConfig}) that offers read/write access.
 */
public interface QueryStageConfigReadWriteStore extends ItemReadWriteStore<StageConfig> {
}
