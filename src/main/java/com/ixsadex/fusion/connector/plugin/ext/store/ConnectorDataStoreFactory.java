/*
 * Builds a ConnectorDataStore from a connector configuration; only the method signature is fixed
 * here.
 */
package com.ixsadex.fusion.connector.plugin.ext.store;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;

public interface ConnectorDataStoreFactory {

    ConnectorDataStore create(ConnectorConfig<?> config);
}
