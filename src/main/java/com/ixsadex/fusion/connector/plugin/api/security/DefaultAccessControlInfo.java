package com.ixsadex.fusion.connector.plugin.api.security;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;

import javax.inject.Inject;

/**
 * Keeps a connector's access control items in a collection next to its content collection,
 * named after the collection and the connector config.
 */
public class DefaultAccessControlInfo implements AccessControlInfo {

  private final String accessCollectionName;

  @Inject
  public DefaultAccessControlInfo(ConnectorConfig connectorConfig) {
    this.accessCollectionName = connectorConfig.collectionId() + "_access_control_" + connectorConfig.id();
  }

  @Override
  public String getAccessCollectionName() {
    return accessCollectionName;
  }
}
