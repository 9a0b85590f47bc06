package com.ixsadex.connectors.plugin.install.manager;

import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.ConnectorsConstants;
import com.ixsadex.connectors.datasource.DataSourceManager;
import com.ixsadex.connectors.history.DataSourceHistory;
import com.ixsadex.connectors.loader.ConnectorLoader;
import com.ixsadex.connectors.manager.ConnectorManagerController;
import com.ixsadex.connectors.manager.DefaultConnectorManager;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.registry.ConnectorRegistry;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the classic connector plugins installed on disk: each plugin directory gets its own
 * {@link ConnectorLoader} (whose parent holds the shared jars of "plugins/shared"), is added to
 * the {@link ConnectorRegistry}, and each connector it defines is started and gets its manager in
 * the {@link ConnectorManagerController} that the REST resources ask.
 */
@Singleton
public class ConnectorPluginManager {

  private static final Logger LOG = LoggerFactory.getLogger(ConnectorPluginManager.class);
  private static final String SHARED = "shared";

  private final ConnectorRegistry registry;
  private final ConnectorManagerController controller;
  private final DataSourceManager dsMgr;
  private final DataSourceHistory history;
  private volatile ClassLoader sharedLoader = ConnectorPluginManager.class.getClassLoader();

  @Inject
  public ConnectorPluginManager(ConnectorRegistry registry, ConnectorManagerController controller,
                                DataSourceManager dsMgr, DataSourceHistory history) {
    this.registry = registry;
    this.controller = controller;
    this.dsMgr = dsMgr;
    this.history = history;
  }

  public ConnectorManagerController getController() {
    return controller;
  }

  public File getPluginsDir() {
    return registry.getPluginsDir();
  }

  public File getPluginsStagingDir() {
    return new File(ConnectorsConstants.CONNECTORS_PLUGINS_STAGING_DIR);
  }

  public File getBootstrapPluginsDir() {
    return new File(ConnectorsConstants.CONNECTORS_BOOTSTRAP_PLUGINS_DIR);
  }

  /** Under the connectors' data dir, read when asked, so a process may set it after start-up. */
  public File getConnectorsResourceDir() {
    String dataDir = System.getProperty("apollo.connectors.data");
    return dataDir != null ? new File(dataDir, "connector-resources") : new File(ConnectorsConstants.CONNECTORS_RESOURCES_DIR);
  }

  /** Puts the jars of the shared plugin folder in the parent loader of every plugin loaded after. */
  public synchronized void initSharedLibs() {
    File sharedDir = new File(getPluginsDir(), SHARED);
    File[] jars = sharedDir.listFiles((d, name) -> name.endsWith(".jar"));
    List<URL> urls = new ArrayList<>();
    try {
      for (File jar : jars == null ? new File[0] : jars) {
        urls.add(jar.toURI().toURL());
      }
    } catch (MalformedURLException e) {
      throw new IllegalStateException("Bad shared jar in " + sharedDir, e);
    }
    sharedLoader = urls.isEmpty() ? ConnectorPluginManager.class.getClassLoader()
        : new URLClassLoader(urls.toArray(new URL[0]), ConnectorPluginManager.class.getClassLoader());
    LOG.info("Shared connector libraries: {}", urls);
  }

  /** Loads the installed plugins whose names are valid (known to the blob store). */
  public void initRegistry(Set<String> validPluginNames) {
    File[] dirs = getPluginsDir().listFiles(File::isDirectory);
    for (File dir : dirs == null ? new File[0] : dirs) {
      if (SHARED.equals(dir.getName())) {
        continue;
      }
      if (validPluginNames.contains(dir.getName())) {
        initRegistryForPluginDir(dir.getName(), dir, getConnectorsResourceDir());
      } else {
        LOG.warn("Skipping plugin directory {}: no such plugin in the blob store", dir);
      }
    }
  }

  /**
   * Registers the plugin in the directory under the name and starts the connectors it defines
   * that are not running yet; each gets a resource folder resourcesDir/name.
   */
  public void initRegistryForPluginDir(String connectorName, File pluginDir, File resourcesDir) {
    ConnectorLoader loader = new ConnectorLoader(pluginDir, sharedLoader);
    registry.initRegistryForPluginDir(connectorName, loader);
    for (Map.Entry<String, ConnectorConfig> e : loader.getImpls().entrySet()) {
      File resources = new File(resourcesDir, e.getKey());
      if (!resources.isDirectory() && !resources.mkdirs()) {
        LOG.warn("Could not create the resource folder {}", resources);
      }
      if (registry.get(e.getKey()) == null && registry.getConnectorLoader(e.getKey()) == loader
          && registry.initConnector(e.getValue(), loader) != null) {
        controller.registerManager(e.getKey(), ConnectorManagerController.ConnectorManagerWrapper.build(
            new DefaultConnectorManager(e.getKey(), registry, dsMgr, history), loader));
      }
    }
  }

  public Connector getConnector(String connectorName) {
    return registry.get(connectorName);
  }

  /** Unregisters the connector and its manager; false when it was not registered. */
  public boolean remove(String connectorName) throws Exception {
    controller.getManagers().remove(connectorName);
    return registry.remove(connectorName);
  }
}
