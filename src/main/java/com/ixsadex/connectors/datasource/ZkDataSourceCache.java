/*
 * Serves read-only access to data sources from an ItemCache built over the
 * "/connectors/datasources" path, decoding entries with the store's DataSourceItemReader so cached
 * entries are decrypted the same way as direct reads. Every read goes through the current
 * ItemCacheHolder, and refresh swaps in a holder around a newly built cache, then closes the old
 * one. Data source results are wrapped in new DataSource objects before they are returned.
 */
package com.ixsadex.connectors.datasource;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemCache;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemStoreException;
import com.ixsadex.connectors.manager.ConnectorManagerController;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.fusion.connector.plugin.ext.store.ItemCacheHolder;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZkDataSourceCache implements ItemReadStore<DataSource> {
  private static final Logger LOG = LoggerFactory.getLogger(ZkDataSourceCache.class);
  private CuratorComponent curator;
  private MetricRegistry metrics;
  private ObjectMapper mapper;
  private StringDecryptor decryptor;
  private ConnectorManagerController connectorManagerController;
  /**
   * volatile so reader threads see the holder that refresh swaps in without taking the lock
   * refresh holds.
   */
  private volatile ItemCacheHolder<DataSource> cacheHolder;

  @Inject
  public ZkDataSourceCache(CuratorComponent curator,
                           MetricRegistry metrics,
                           ObjectMapper mapper,
                           StringDecryptor decryptor,
                           ConnectorManagerController connectorManagerController) {
    this.curator = curator;
    this.metrics = metrics;
    this.mapper = mapper;
    this.decryptor = decryptor;
    this.connectorManagerController = connectorManagerController;
    this.cacheHolder = new ItemCacheHolder<>(createCacheInstance());
  }

  /**
   * Each call builds a separate ItemCache, so refresh gets a fresh cache instead of reusing the
   * old one.
   */
  private ItemCache<DataSource> createCacheInstance() {
    return new ItemCache<>(curator.get(),
            metrics,
            "/connectors/datasources",
            new ZkDataSourceStore.DataSourceItemReader(mapper, decryptor, connectorManagerController));
  }

  @Override
  public boolean hasItem(String id) throws ItemStoreException {
    return cacheHolder.doWithCache(cache -> cache.hasItem(id));
  }

  @Override
  public ItemReadStore.ItemAndVersion<DataSource> getItem(String id) throws ItemStoreException {
    ItemReadStore.ItemAndVersion<DataSource> item = cacheHolder.doWithCache(cache -> cache.getItem(id));
    // Absent results are returned unchanged; present ones keep hasChildren and version but carry a
    // new DataSource object, so callers never receive the cached instance itself.
    return item.isPresent() ? ItemReadStore.ItemAndVersion.of(new DataSource(item.get()), item.hasChildren(), item.version()) : item;
  }

  @Override
  public ItemReadStore.ItemAndVersion<byte[]> getItemBytes(String id) throws ItemStoreException.ItemStorageException {
    return cacheHolder.doWithCache(cache -> cache.getItemBytes(id));
  }

  @Override
  public List<DataSource> getItems() throws ItemStoreException {
    return cacheHolder.doWithCache(cache -> cache.getItems()).stream().map(DataSource::new).collect(Collectors.toList());
  }

  @Override
  public List<String> listItems() throws ItemStoreException {
    return cacheHolder.doWithCache(cache -> cache.listItems());
  }

  /**
   * synchronized so two concurrent refreshes can't both capture the same old holder, which would
   * leave one of the new holders never closed.
   */
  public synchronized void refresh() {
    ItemCacheHolder<DataSource> newCacheHolder = new ItemCacheHolder<>(createCacheInstance());
    ItemCacheHolder<DataSource> oldCacheHolder = cacheHolder;
    // The new holder is published before init runs, and the old one is closed only after that, so
    // readers always have a holder to call.
    cacheHolder = newCacheHolder;
    newCacheHolder.init();
    oldCacheHolder.close();
  }

  @PreDestroy
  public void shutdown() throws IOException {
    // Closes only the holder current at shutdown; earlier holders were already closed by refresh.
    cacheHolder.close();
  }
}
