/*
 * Read-write item store for stage configurations, adding no members.
 */
package com.ixsadex.apollo.pipeline.index.api;

import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.store.ItemReadWriteStore;

public interface IndexStageConfigReadWriteStore extends ItemReadWriteStore<StageConfig> {


}
