package com.ixsadex.connectors;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemStoreException;
import com.ixsadex.apollo.store.ItemWriters;
import com.ixsadex.common.models.ConfigBean;
import com.ixsadex.common.models.Defaults;
import com.ixsadex.common.models.Settings;
import com.netflix.governator.annotations.AutoBindSingleton;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A storage class for the connectors service configuration objects.
 */
@Singleton
@AutoBindSingleton
public class ConfigStore
    extends ItemStore<ConfigBean> {
  private static final Logger LOG = LoggerFactory.getLogger(ConfigStore.class);

  public final static String DEFAULTS = "defaults";
  public final static String SETTINGS = "settings";

  @Inject
  public ConfigStore(final CuratorComponent curator, final MetricRegistry metricRegistry, final ObjectMapper mapper) {
    // Every bean is stored under "/connectors/config" with its name as the key. DEFAULTS and
    // SETTINGS are the names read back below.
    super(curator, metricRegistry, "/connectors/config",
        ItemReaders.newJacksonReader(mapper, ConfigBean.class),
        ItemWriters.newJacksonWriter(mapper, ConfigBean.class));
  }

  public void save(final ConfigBean config)
  {
    try {
      // The item is keyed by config.getName(), so saving a bean with an existing name replaces
      // that item.
      putItem(config.getName(), config);
    } catch (ItemStoreException e) {
      String error = "Could not save " + getClass().getSimpleName() + " to ZooKeeper";
      LOG.error(error, e);
      // A store failure is logged and rethrown unchecked, so callers need no checked handling.
      throw new RuntimeException(error, e);
    }
  }

  public Defaults getDefaults() {
    ConfigBean config = null;
    try {
      final ItemReadStore.ItemAndVersion<ConfigBean> item = getItem(DEFAULTS);
      if (item.isPresent()) {
        config = item.get();
        // The bean read back is handed a reference to this store.
        config.setStore(this);
      }
    } catch (ItemStoreException e) {
      // A read failure is logged and rethrown unchecked. Only a missing item leaves config null,
      // and new Defaults(null) is then returned.
      String error = "Could not read " + DEFAULTS + " from ZooKeeper";
      LOG.error(error, e);
      throw new RuntimeException(error, e);
    }
    return new Defaults(config);
  }

  public Settings getSettings() {
    ConfigBean config = null;
    try {
      final ItemReadStore.ItemAndVersion<ConfigBean> item = getItem(SETTINGS);
      if (item.isPresent()) {
        config = item.get();
        config.setStore(this);
      }
    } catch (ItemStoreException e) {
      // This works the same way as getDefaults(): a failed read is rethrown unchecked, and a
      // missing item yields a Settings object built from null.
      String error = "Could not read " + SETTINGS + " from ZooKeeper";
      LOG.error(error, e);
      throw new RuntimeException(error, e);
    }
    return new Settings(config);
  }
}
