/*
 * Creates a ConnectorJob for a given connector configuration.
 */
package com.ixsadex.fusion.connector.plugin.ext.job;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;

public interface ConnectorJobFactory
{
  ConnectorJob build(ConnectorConfig<?> connectorConfig);
}
