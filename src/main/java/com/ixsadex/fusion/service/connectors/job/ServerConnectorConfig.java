/*
 * Looks up a job's connector configuration through the config service by job id, either as stored
 * or schematized against the schema reported by a currently registered plugin of that config's
 * type. Schematizing fails with an unavailable ServiceException when no plugin listener is
 * registered for the type.
 */
package com.ixsadex.fusion.service.connectors.job;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.service.connectors.api.config.ConnectorConfigService;
import com.ixsadex.fusion.service.connectors.api.exceptions.ServiceException;
import com.ixsadex.fusion.service.connectors.plugin.ConnectorServerStreamObserver;
import com.ixsadex.fusion.service.connectors.plugin.ConnectorServerStreamObserverRegistry;

import javax.inject.Inject;

/**
 * Gets configuration in a variety of ways.
 */
@Deprecated
public class ServerConnectorConfig {
  private final ConnectorConfigService configurationService;
  private final ConnectorServerStreamObserverRegistry activePlugins;

  @Inject
  public ServerConnectorConfig(ConnectorConfigService configurationService, ConnectorServerStreamObserverRegistry activePlugins) {
    this.configurationService = configurationService;
    this.activePlugins = activePlugins;
  }

  public ConnectorConfig getSchematizeConfig(String jobId) {
    ConnectorConfig connectorConfig = configurationService.get(jobId);
    return schematizeConfig(connectorConfig);
  }

  public ConnectorConfig getConfig(String jobId) {
    return configurationService.get(jobId);
  }

  private ConnectorConfig schematizeConfig(ConnectorConfig connectorConfig) {
    String pluginType = connectorConfig.type();
    // The availability check runs before any listener lookup, so a missing type produces a service
    // error that names it.
    if(!activePlugins.hasPluginListener(pluginType)) {
      throw ServiceException.unavailable(String.format("The configuration references a connector type that is not available: %s", pluginType));
    }

    // Only the first listener registered for the type supplies the schema; any other listeners for
    // the same type are ignored.
    ConnectorServerStreamObserver pluginListener = activePlugins.getPluginListeners().get(pluginType).get(0);
    ConnectorMetadataWrapper connectorPluginInfo = new ConnectorMetadataWrapper(pluginListener.getInfo());
    return connectorConfig.schematize(connectorPluginInfo.getSchema());
  }
}
