package com.ixsadex.fusion.connector.plugin.ext.controller;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginModule;
import com.ixsadex.fusion.connector.plugin.ext.parsing.plugin.PluginParsingComponentProvider;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The fetch managers of a connector plugin, one per running connector config id.
 */
public class FetchManagerRegistry {

  private final ConnectorPluginModule pluginModule;
  private final PluginParsingComponentProvider parsingComponentProvider;
  private final ConcurrentMap<String, FetchManager> managers = new ConcurrentHashMap<>();

  public FetchManagerRegistry(ConnectorPluginModule pluginModule, PluginParsingComponentProvider parsingComponentProvider) {
    this.pluginModule = pluginModule;
    this.parsingComponentProvider = parsingComponentProvider;
  }

  public boolean exists(String configId) {
    return managers.containsKey(configId);
  }

  /**
   * The manager of the config id, or null when none is registered.
   */
  public FetchManager getInstance(String configId) {
    return managers.get(configId);
  }

  /**
   * Registers a new, not yet started manager for the config.
   *
   * @throws IllegalStateException if one is already registered under the config's id
   */
  public FetchManager registerInstance(ConnectorConfig config) {
    FetchManager manager = new FetchManager(pluginModule.getConnector(), config, parsingComponentProvider);
    if (managers.putIfAbsent(config.id(), manager) != null) {
      throw new IllegalStateException("A fetch manager is already registered for config " + config.id());
    }
    return manager;
  }

  /**
   * True when a manager was registered under the id.
   */
  public boolean unregisterInstance(String configId) {
    return managers.remove(configId) != null;
  }
}
