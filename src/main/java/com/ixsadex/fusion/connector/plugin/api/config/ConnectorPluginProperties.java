package com.ixsadex.fusion.connector.plugin.api.config;

import com.ixsadex.fusion.schema.Model;

/**
 * Base of each connector plugin's own configuration properties (the "properties" object of a
 * connector config).
 */
public interface ConnectorPluginProperties extends Model {
}
