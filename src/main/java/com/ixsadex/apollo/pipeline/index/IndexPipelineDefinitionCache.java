/*
 * Caches index pipeline definitions stored under the "/index-pipelines" path through the curator
 * component. Each entry is read as Jackson JSON into a PipelineDefinition, with strings passed
 * through the decryptor. Lookups try the cache first and fall back to the read-write store.
 */
package com.ixsadex.apollo.pipeline.index;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemCache;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemStoreException;
import com.ixsadex.apollo.pipeline.PipelineDefinition;
import com.ixsadex.apollo.pipeline.index.api.IndexPipelineDefinitionReadWriteStore;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.store.ItemReaders;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.codehaus.jackson.map.ObjectMapper;

@Singleton
public class IndexPipelineDefinitionCache extends ItemCache<PipelineDefinition> {

  private final IndexPipelineDefinitionReadWriteStore store;

  @Inject
  public IndexPipelineDefinitionCache(CuratorComponent curator, MetricRegistry metricRegistry, IndexPipelineDefinitionReadWriteStore store, ObjectMapper mapper, StringDecryptor decryptor) {
    super(curator, metricRegistry, "/index-pipelines", ItemReaders.newDecryptingJacksonReader(mapper, PipelineDefinition.class, decryptor));
    this.store = store;
  }

  /**
   * A present cache result is returned at once. Otherwise the store's result is returned as it is,
   * present or not, so ids the cache lacks are still looked up in the store.
   */
  @Override
  public ItemReadStore.ItemAndVersion<PipelineDefinition> getItem(String id) throws ItemStoreException {
    ItemReadStore.ItemAndVersion<PipelineDefinition> res = super.getItem(id);

    if (res.isPresent()) {
      return res;
    }

    return store.getItem(id);
  }

}
