package com.ixsadex.apollo.component;

import com.google.inject.Singleton;
import com.netflix.config.ConcurrentCompositeConfiguration;
import com.netflix.config.ConcurrentMapConfiguration;
import com.netflix.config.ConfigurationManager;

import java.io.Closeable;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The cluster-wide configuration layer, kept in ZooKeeper: one znode per property under
 * {@link #CONFIG_PATH}, the znode name being the key and its data the UTF-8 value. The layer is
 * added to the process configuration (Archaius) at the position of the "zk.placeholder" layer, so
 * local files and system properties ahead of it still override it. A watch keeps the layer in sync,
 * and the composite configuration re-fires each change to its listeners.
 */
@Singleton
public class ZooKeeperConfigurationComponent implements Closeable {
  private static final Logger LOG = LoggerFactory.getLogger(ZooKeeperConfigurationComponent.class);

  public static final String CONFIG_PATH = "/configurations";
  public static final String CONFIG_NAME = "zookeeper";
  public static final String PLACEHOLDER_NAME = "zk.placeholder";

  private final ConcurrentMapConfiguration zkConfiguration = new ConcurrentMapConfiguration();
  private volatile CuratorFramework curator;
  private PathChildrenCache cache;

  public ZooKeeperConfigurationComponent() {
  }

  /**
   * Connects the layer to ZooKeeper; called by the injector, and again harmlessly by code that
   * builds its injector by hand.
   */
  @Inject
  public synchronized void init(CuratorComponent curatorComponent) {
    if (curator != null) {
      return;
    }
    CuratorFramework client = curatorComponent.get();
    try {
      client.createContainers(CONFIG_PATH);
      // Loaded synchronously once, so the values are in place before any component reads them.
      for (String key : client.getChildren().forPath(CONFIG_PATH)) {
        byte[] data = client.getData().forPath(ZKPaths.makePath(CONFIG_PATH, key));
        setLocal(key, data);
      }
      cache = new PathChildrenCache(client, CONFIG_PATH, true);
      cache.getListenable().addListener((c, event) -> onEvent(event));
      cache.start(PathChildrenCache.StartMode.NORMAL);
    } catch (Exception e) {
      throw new IllegalStateException("Could not load the configuration from ZooKeeper path " + CONFIG_PATH, e);
    }
    curator = client;
    install();
    LOG.info("Loaded {} configuration properties from ZooKeeper", zkConfiguration.getProperties().size());
  }

  private void onEvent(PathChildrenCacheEvent event) {
    ChildData data = event.getData();
    if (data == null) {
      return;
    }
    String key = ZKPaths.getNodeFromPath(data.getPath());
    switch (event.getType()) {
      case CHILD_ADDED:
      case CHILD_UPDATED:
        setLocal(key, data.getData());
        break;
      case CHILD_REMOVED:
        zkConfiguration.clearProperty(key);
        break;
      default:
        break;
    }
  }

  private void setLocal(String key, byte[] data) {
    if (data == null) {
      zkConfiguration.clearProperty(key);
    } else {
      String value = new String(data, StandardCharsets.UTF_8);
      if (!value.equals(zkConfiguration.getProperty(key))) {
        zkConfiguration.setProperty(key, value);
      }
    }
  }

  private void install() {
    AbstractConfiguration installed = ConfigurationManager.getConfigInstance();
    if (!(installed instanceof ConcurrentCompositeConfiguration)) {
      LOG.warn("The installed configuration is not a composite, the ZooKeeper configuration is not layered into it");
      return;
    }
    ConcurrentCompositeConfiguration composite = (ConcurrentCompositeConfiguration) installed;
    if (composite.getConfiguration(CONFIG_NAME) != null) {
      return;
    }
    Configuration placeholder = composite.getConfiguration(PLACEHOLDER_NAME);
    if (placeholder instanceof AbstractConfiguration) {
      int index = composite.getIndexOfConfiguration((AbstractConfiguration) placeholder);
      composite.addConfigurationAtIndex(zkConfiguration, CONFIG_NAME, index);
    } else {
      composite.addConfiguration(zkConfiguration, CONFIG_NAME);
    }
  }

  /**
   * The position of the ZooKeeper layer in the installed composite configuration; layers at a
   * lower index take precedence. -1 when it is not installed.
   */
  public int getZkConfigurationIndex() {
    AbstractConfiguration installed = ConfigurationManager.getConfigInstance();
    if (installed instanceof ConcurrentCompositeConfiguration) {
      return ((ConcurrentCompositeConfiguration) installed).getIndexOfConfiguration(zkConfiguration);
    }
    return -1;
  }

  /**
   * Stores the property in ZooKeeper for the whole cluster. A null value removes it.
   */
  public void setProperty(String key, Object value) {
    CuratorFramework client = getCurator();
    String path = ZKPaths.makePath(CONFIG_PATH, key);
    try {
      if (value == null) {
        try {
          client.delete().forPath(path);
        } catch (KeeperException.NoNodeException ignore) {
          // already gone
        }
        zkConfiguration.clearProperty(key);
        return;
      }
      byte[] data = String.valueOf(value).getBytes(StandardCharsets.UTF_8);
      try {
        client.create().creatingParentContainersIfNeeded().forPath(path, data);
      } catch (KeeperException.NodeExistsException e) {
        client.setData().forPath(path, data);
      }
      // Applied locally at once, so a read right after the write sees the new value.
      setLocal(key, data);
    } catch (Exception e) {
      throw new IllegalStateException("Could not store configuration property '" + key + "' in ZooKeeper", e);
    }
  }

  /**
   * Reads the property straight from ZooKeeper; null when it is not set there.
   */
  public String getProperty(String key) {
    try {
      byte[] data = getCurator().getData().forPath(ZKPaths.makePath(CONFIG_PATH, key));
      return data == null ? null : new String(data, StandardCharsets.UTF_8);
    } catch (KeeperException.NoNodeException e) {
      return null;
    } catch (Exception e) {
      throw new IllegalStateException("Could not read configuration property '" + key + "' from ZooKeeper", e);
    }
  }

  private CuratorFramework getCurator() {
    if (curator == null) {
      throw new IllegalStateException("ZooKeeper configuration is not initialized");
    }
    return curator;
  }

  @Override
  public synchronized void close() {
    if (cache != null) {
      try {
        cache.close();
      } catch (Exception e) {
        LOG.debug("Error closing the ZooKeeper configuration watch", e);
      }
      cache = null;
    }
    AbstractConfiguration installed = ConfigurationManager.getConfigInstance();
    if (installed instanceof ConcurrentCompositeConfiguration) {
      ((ConcurrentCompositeConfiguration) installed).removeConfiguration(CONFIG_NAME);
    }
    curator = null;
  }
}
