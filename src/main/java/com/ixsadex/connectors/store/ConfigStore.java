/*
 * Persists ConfigBean items as JSON under /connectors/config through the inherited item store,
 * keyed by each bean's name. save writes any bean; getDefaults and getSettings read the fixed
 * "defaults" and "settings" items, attach this store to the loaded bean and wrap it in the typed
 * class. Item store failures are logged and rethrown as RuntimeException.
 */
package com.ixsadex.connectors.store;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemStoreException;
import com.ixsadex.apollo.store.ItemWriters;
import com.ixsadex.connectors.common.models.ConfigBean;
import com.ixsadex.connectors.common.models.Defaults;
import com.ixsadex.connectors.common.models.Settings;
import com.netflix.governator.annotations.AutoBindSingleton;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton
public class ConfigStore extends ItemStore<ConfigBean> {
  private static final Logger LOG = LoggerFactory.getLogger(ConfigStore.class);
  /**
   * Item keys for the two beans; they must match the names the beans carry, since save keys by
   * getName.
   */
  public static final String DEFAULTS = "defaults";
  public static final String SETTINGS = "settings";

  @Inject
  public ConfigStore(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper) {
    // Reader and writer use the same mapper and ConfigBean type, so items written by save read
    // back through getItem.
    super(curator, metricRegistry, "/connectors/config", ItemReaders.newJacksonReader(mapper, ConfigBean.class),
        ItemWriters.newJacksonWriter(mapper, ConfigBean.class));

  }

  public void save(ConfigBean config) {
    try {
      // Saving a Settings overwrites the "settings" item that getSettings reads back, because the
      // bean's name is the key.
      putItem(config.getName(), config);
    } catch (ItemStoreException e) {
      String error = "Could not save " + getClass().getSimpleName() + " to ZooKeeper";
      LOG.error(error, e);
      throw new RuntimeException(error, e);
    }
  }

  public Defaults getDefaults() {
    ConfigBean config = null;
    try {
      // A missing item leaves config null, and the Defaults is built without stored values. A
      // read error is logged and rethrown unchecked.
      ItemReadStore.ItemAndVersion<ConfigBean> item = getItem(DEFAULTS);
      if (item.isPresent()) {
        config = item.get();
        // The store is set before wrapping so the typed bean keeps a link to this store; Settings
        // copies it with getStore.
        config.setStore(this);
      }
    } catch (ItemStoreException e) {
      String error = "Could not read " + DEFAULTS + " from ZooKeeper";
      LOG.error(error, e);
      throw new RuntimeException(error, e);
    }
    return new Defaults(config);
  }

  public Settings getSettings() {
    ConfigBean config = null;
    try {
      // Same rule as getDefaults: a missing item gives a Settings built without stored values.
      ItemReadStore.ItemAndVersion<ConfigBean> item = getItem(SETTINGS);
      if (item.isPresent()) {
        config = item.get();
        config.setStore(this);
      }
    } catch (ItemStoreException e) {
      String error = "Could not read " + SETTINGS + " from ZooKeeper";
      LOG.error(error, e);
      throw new RuntimeException(error, e);
    }
    return new Settings(config);
  }

}
