/*
 * Read-only view of connector configurations, backed by a Curator-based ItemCache over
 * /connectors/configs and parsed by ConfigItemReader. Reads go through a volatile holder. Any
 * ConnectorPluginEvent on the event bus triggers refresh, which builds a fresh cache and swaps it
 * in, so configurations are re-parsed against the schemas known at that moment.
 */
package com.ixsadex.fusion.service.connectors.api.config;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.component.ItemCache;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemStoreException;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.ext.EventBus;
import com.ixsadex.fusion.connector.plugin.ext.store.ItemCacheHolder;
import com.ixsadex.fusion.service.connectors.plugin.ConnectorPluginEvent;

import java.io.IOException;
import java.util.List;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.curator.framework.CuratorFramework;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigCache implements ItemReadStore<ConnectorConfig> {

  private static final Logger logger = LoggerFactory.getLogger(ConfigCache.class);

  private CuratorFramework curator;
  private MetricRegistry metrics;
  private ConfigItemReader itemReader;

  /**
   * Volatile so reader threads see the swapped holder as soon as refresh publishes it, without
   * taking the refresh lock.
   */
  private volatile ItemCacheHolder<ConnectorConfig> cacheHolder;

  @Inject
  public ConfigCache(CuratorFramework curator,
                     MetricRegistry metrics,
                     ConfigItemReader itemReader,
                     EventBus eventBus) {
    this.curator = curator;
    this.metrics = metrics;
    this.itemReader = itemReader;

    this.cacheHolder = new ItemCacheHolder<>(createCacheInstance());

    // The listener is registered during construction, so refreshes can start as soon as the bus
    // delivers events; events of other types are ignored.
    eventBus.register(event -> {
      if (event instanceof ConnectorPluginEvent) {
        refresh();
      }
    });
  }

  private ItemCache<ConnectorConfig> createCacheInstance() {
    return new ItemCache<>(curator, metrics, "/connectors/configs", itemReader);
  }

  /**
   * Synchronized so two concurrent refreshes cannot both read the same old holder, which would
   * close it twice and lose one of the new ones. The new cache is built and published before the
   * old one is closed, so cacheHolder is never left unset.
   */
  public synchronized void refresh() {
    ItemCacheHolder<ConnectorConfig> newCacheHolder = new ItemCacheHolder<>(createCacheInstance());
    ItemCacheHolder<ConnectorConfig> oldCacheHolder = cacheHolder;
    cacheHolder = newCacheHolder;
    oldCacheHolder.close();
  }

  @Override
  public boolean hasItem(String id) throws ItemStoreException {
    return cacheHolder.doWithCache(cache -> cache.hasItem(id));
  }

  @Override
  public ItemAndVersion<ConnectorConfig> getItem(String id) throws ItemStoreException {
    return cacheHolder.doWithCache(cache -> cache.getItem(id));
  }

  @Override
  public ItemAndVersion<byte[]> getItemBytes(String id) throws ItemStoreException.ItemStorageException {
    return cacheHolder.doWithCache(cache -> cache.getItemBytes(id));
  }

  @Override
  public List<ConnectorConfig> getItems() throws ItemStoreException {
    return cacheHolder.doWithCache(cache -> cache.getItems());
  }

  @Override
  public List<String> listItems() throws ItemStoreException {
    return cacheHolder.doWithCache(cache -> cache.listItems());
  }

  @PreDestroy
  public void shutdown() throws IOException {
    cacheHolder.close();
  }
}
