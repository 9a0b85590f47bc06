/*
 * Pipeline definition registry backed by an ItemStore path, with a separate ItemCache on the same
 * path that only getCached reads. init runs through WhenReady to hand the curator to the cache,
 * and shutdown closes the cache on destruction. Writes, deletes, listing and get go straight to
 * the backing store. getCached tries the cache first and falls back to the store on a miss.
 */
package com.ixsadex.apollo.pipeline.impl;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Optional;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemCache;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.pipeline.PipelineDefinition;
import com.ixsadex.apollo.pipeline.PipelineDefinitionRegistry;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReader;
import com.ixsadex.apollo.store.ItemWriter;

import java.io.IOException;
import java.util.List;

import javax.annotation.PreDestroy;

public abstract class AbstractPipelineDefinitionStore<T extends PipelineDefinition<T>> extends ItemStore<T>
    implements PipelineDefinitionRegistry<T>
{
  private final CuratorComponent curator;
  private final ItemCache<T> cache;

  public AbstractPipelineDefinitionStore(CuratorComponent curator, MetricRegistry metricRegistry,
                                         String storePath, ItemReader<T> itemReader, ItemWriter<T> itemWriter) {
    super(curator, metricRegistry, storePath, itemReader, itemWriter);

    this.curator = curator;
    cache = new ItemCache<>(curator, metricRegistry, storePath, itemReader);
  }

  @WhenReady
  public void init() throws Exception {
    cache.curatorAvailable(curator);
  }

  @PreDestroy
  public void shutdown() throws IOException {
    cache.shutdown();
  }

  @Override
  public T register(T pipelineDefinition) {
    // register writes under the definition's own id. update instead uses its pipelineId argument,
    // even when that differs from the definition's id.
    super.putItem(pipelineDefinition.getId(), pipelineDefinition);
    return pipelineDefinition;
  }

  @Override
  public com.google.common.base.Optional<T> getCached(String pipelineId) {
    ItemReadStore.ItemAndVersion<T> res = cache.getItem(pipelineId);
    // On a cache miss the store is read directly, so an absent result means neither the cache nor
    // the store had the pipeline.
    if (res.isPresent()) {
      return res.toOptional();
    } else {
      res = super.getItem(pipelineId);
      return res.toOptional();
    }
  }

  @Override
  public Optional<T> get(String pipelineId) {
    // Bypass the Cache.
    ItemReadStore.ItemAndVersion<T> res = super.getItem(pipelineId);
    return res.toOptional();
  }

  @Override
  public T update(String pipelineId, T pipelineDefinition) {
    super.putItem(pipelineId, pipelineDefinition);
    return pipelineDefinition;
  }

  @Override
  public boolean unregister(String pipelineId) {
    ItemReadStore.ItemAndVersion<T> definition = super.getItem(pipelineId);
    if (definition.isPresent()) {
      // The delete passes the version that was just read. Nothing is deleted, and false is
      // returned, when no item exists under the id.
      return super.deleteItem(pipelineId, definition.version());
    }
    return false;
  }

  @Override
  public List<T> list() {
    return super.getItems();
  }
}
