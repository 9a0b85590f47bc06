/*
 * Curator-backed writable store for connector configurations under /connectors/configs. It reads
 * single items directly from the store and lists items through ConfigCache.
 */
package com.ixsadex.fusion.service.connectors.api.config;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemStoreException;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;

import java.util.List;

import javax.inject.Inject;

import org.apache.curator.framework.CuratorFramework;

public class ConfigStore extends ItemStore<ConnectorConfig> {

  private ConfigCache configCache;

  @Inject
  public ConfigStore(CuratorFramework curator,
                     MetricRegistry metricRegistry,
                     ConfigItemReader itemReader,
                     ConfigItemWriter itemWriter,
                     ConfigCache configCache) {
    super(curator, metricRegistry, "/connectors/configs", itemReader, itemWriter);
    this.configCache = configCache;
  }

  @Override
  public ItemReadStore.ItemAndVersion<ConnectorConfig> getItem(String id) throws ItemStoreException {
    try {
      return super.getItem(id);
    } catch (ItemStoreException.ItemDeserializationException e) {
      throw new RuntimeException("Problem retrieving configuration: " + id, e);
    }
  }

  @Override
  public List<ConnectorConfig> getItems() throws ItemStoreException {
    try {
      // The cached list is preferred; if the cache throws an ItemStoreException, the list is read
      // from the underlying store instead.
      return configCache.getItems();
    } catch (ItemStoreException e) {
      return super.getItems();
    }
  }
}
