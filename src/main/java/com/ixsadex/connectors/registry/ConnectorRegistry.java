/*
 * Keeps the connectors known to the service: initRegistryForPluginDir records each plugin's
 * ConnectorConfig and its ConnectorLoader under one name, and initConnector turns a config and
 * loader into a running Connector stored in the injected name-to-connector map. Lookups (get,
 * exists, getConnectors) read only that connector map, while getConfig and getConnectorLoader read
 * the plugin maps. Configs must be loaded before they can be looked up, and remove needs an entry
 * in all three maps. shutdown first aborts and waits for jobs, then closes every connector.
 */
package com.ixsadex.connectors.registry;

import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.ConnectorsConstants;
import com.ixsadex.connectors.datasource.DataSourceManager;
import com.ixsadex.connectors.delegate.DefaultConnectorDelegate;
import com.ixsadex.connectors.exception.JobStateException;
import com.ixsadex.connectors.history.DataSourceHistory;
import com.ixsadex.connectors.loader.ConnectorLoader;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.pipeline.ApolloPipelineWrapper;
import com.ixsadex.connectors.pipeline.PipelineProcessor;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectorRegistry {
  private static transient Logger LOG = LoggerFactory.getLogger(ConnectorRegistry.class);

  /**
   * When the constant is null, the relative path Connectors/build/run/app/plugins is used, which
   * resolves against the process working directory.
   */
  public static final Path PLUGIN_BASE_DIR = (ConnectorsConstants.CONNECTORS_PLUGINS_DIR == null) ? Paths.get("Connectors","build", "run","app","plugins") : Paths.get(ConnectorsConstants.CONNECTORS_PLUGINS_DIR);

  /**
   * The injected ConnectorsRegistryMap; the synchronized blocks in this class lock on this object.
   */
  private final Map<String,Connector> controllers;
  private final Injector injector;
  private final DataSourceHistory history;
  private final DataSourceManager dataSourceManager;

  /**
   * connectorConfigs and connectorLoaders are always filled and removed together under the same
   * key.
   */
  private Map<String, ConnectorConfig> connectorConfigs = new HashMap<>();
  private Map<String, ConnectorLoader> connectorLoaders = new HashMap<>();


  @Inject
  public ConnectorRegistry(ConnectorsRegistryMap controllers, Injector injector, DataSourceHistory history, DataSourceManager dataSourceManager) {
    this.controllers = controllers;
    this.injector = injector;
    this.history = history;
    this.dataSourceManager = dataSourceManager;
  }

  public ConnectorConfig getConfig(String name) {
    return connectorConfigs.get(name);
  }

  public ConnectorLoader getConnectorLoader(String name) {
    return connectorLoaders.get(name);
  }

  /**
   * connectorName is used only in log messages. Any Throwable is logged as a warning and not
   * rethrown, so names registered before the failure stay in the maps.
   */
  public void initRegistryForPluginDir(String connectorName, ConnectorLoader connectorLoader) {
    try {
      final Map<String, ConnectorConfig> impls = connectorLoader.getImpls();
      if (impls==null || impls.isEmpty()) {
        LOG.info("No valid connector plugins in {}", connectorName);
        return;
      }
      Map<String, String> resNames = connectorLoader.getImplResources();
      for (Map.Entry<String, ConnectorConfig> e : impls.entrySet()) {
        // The first loader to supply a name wins; for example, if two plugin dirs both provide
        // "web", the second is only logged at debug level and its config is ignored.
        if (connectorConfigs.containsKey(e.getKey())) {
          LOG.debug("Connector " + e.getKey() + " already loaded from " + resNames.get(e.getKey()));
        } else {
          connectorConfigs.put(e.getKey(), e.getValue());
          connectorLoaders.put(e.getKey(), connectorLoader);
          LOG.info("Loaded [" + e.getKey() + "] from " + resNames.get(e.getKey()));
        }
      }
    } catch (Throwable e) {
      LOG.warn("Loading connector plugins from " + connectorName + " failed: " + e.toString());
    }
  }

  /**
   * Returns null, after logging, on any failure. On success the connector is stored under
   * cfg.getName(), replacing any connector already held under that name.
   */
  public Connector initConnector(ConnectorConfig cfg, ConnectorLoader cl) {
    try {
      // The child injector adds the PipelineProcessor binding for this connector only and leaves
      // the parent injector's bindings unchanged.
      Injector childInjector = injector.createChildInjector(new AbstractModule() {
        @Override
        protected void configure() {
          bind(PipelineProcessor.class).to(ApolloPipelineWrapper.class);
        }
      });
      Connector connector = DefaultConnectorDelegate.createConnector(childInjector, cfg, cl, dataSourceManager, history);
      synchronized (controllers) {
        controllers.put(cfg.getName(), connector);
      }
      LOG.info("Initialized connector '" + cfg.getName() + "'.");
      return connector;
    } catch (Throwable t) {
      if (cfg != null) {
        LOG.error("Initialization of connector '" + cfg.getName() + "' failed: " + t.toString(), t);
      } else {
        LOG.error("initConnector was called with a NULL ConnectorConfig. Check the JSON format of your connectors.json file.", t);
      }
    }
    return null;
  }


  /**
   * Tries the key first, then compares fully qualified class names and returns the first match in
   * the map's iteration order; returns null when neither matches.
   */
  public Connector get(String crawler) {
    // check if it's a crawler name
    Connector connector = controllers.get(crawler);
    if (connector!=null)
      return connector;
    // check if it's a class name
    for (Connector candidate : controllers.values()) {
      if (candidate.getClass().getName().equals(crawler)) {
        return candidate;
      }
    }
    return null;
  }

  /**
   * Returns a copy, so later registrations or removals are not reflected in the returned map.
   */
  public synchronized Map<String,Connector> getConnectors() {
    return new HashMap<>(controllers);
  }

  public void abortAllJobs() throws Exception {
    boolean someAborted = false;
    for (Connector connector : controllers.values()) {
      List<JobStatus> jobs = connector.listJobs();
      for (JobStatus status : jobs) {
        // The flag is set for every listed job, even when its abort throws, so the waiting phase
        // runs whenever any job existed.
        someAborted = true;
        try {
          connector.abortJob(status.getId());
        } catch (Throwable t) {
          LOG.warn("Could not abort job " + status.getId() + ".", t);
        }
      }
    }
    if (someAborted) {
      // The loop condition allows up to 11 polls; with a 2-second sleep after each poll that still
      // finds running jobs, the wait is about 22 seconds before giving up.
      int loop = 10;
      ArrayList<String> ids = new ArrayList<>();
      do {
        ids.clear();
        for (Connector connector : controllers.values()) {
          List<JobStatus> jobs = connector.listJobs();
          for (JobStatus status : jobs) {
            if (status.isRunning())
            ids.add(status.getId());
          }
        }
        if (ids.size() > 0) {
          LOG.info("Some jobs still running: " + ids);
          try {
            Thread.sleep(2000);
          } catch (InterruptedException ie) {
            // Restores the interrupt flag and stops waiting; the ids from this poll are still
            // reported below.
            Thread.currentThread().interrupt();
            break;
          }
        }
      } while (ids.size() > 0 && loop-- > 0);
      if (ids.size() > 0) {
        LOG.warn("Giving up, could not abort these jobs: " + ids);
      }
    }
  }

  /**
   * Jobs are aborted before close so that close is less likely to fail with JobStateException. A
   * failure in one connector is logged and the loop goes on; the connectors stay in the map.
   */
  public void shutdown() throws Exception{
    // abort running jobs and close all connectors
    LOG.info("Shutting down " + controllers.size() + " connectors.");
    abortAllJobs();
    synchronized (controllers) {
      for (Connector connector : controllers.values()) {
        try {
          connector.close();
        } catch (JobStateException jse) {
          LOG.error("Close() of " + connector.getClass().getName() + " failed, jobs still running " + jse.getJobs());
        } catch (Exception e) {
          LOG.error("Exception in close", e);
        }
      }
    }
  }

  /**
   * Returns false and changes nothing unless the alias has a connector, a config and a loader. It
   * only drops map entries and does not close the connector.
   */
  public boolean remove(String alias) throws Exception {

    Connector cc = controllers.get(alias);
    if (cc==null)
      return false;
    ConnectorConfig cfg = connectorConfigs.get(alias);
    ConnectorLoader cl = connectorLoaders.get(alias);
    if (cl==null || cfg==null)
      return false;
    // remove the registered controller
    controllers.remove(alias);

    // remove from the loader and config maps
    connectorLoaders.remove(alias);
    connectorConfigs.remove(alias);

    return true;
  }


  public File getPluginsDir() {
    return PLUGIN_BASE_DIR.toFile();
  }



  /**
   * Checks the connector map only, so a name that has a config but no initialized connector gives
   * false.
   */
  public boolean exists(String connector) {
    return (controllers.containsKey(connector));
  }
}
