package com.ixsadex.fusion.service.connector.configuration;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;

import java.util.function.Predicate;

/**
 * Used by the {{ConnectorConfigurationServiceStore}}  to filter {{ConnectorConfig}} items based on their
 * collection they belong to
 *
 */
public class CollectionIdPredicate implements Predicate<ConnectorConfig> {
  private String collectionId;

  public CollectionIdPredicate(String collectionId) {
    this.collectionId = collectionId;
  }

  String getCollectionId(){return collectionId;}
  @Override
  public boolean test(ConnectorConfig connectorConfig) {
    // A null collectionId throws NullPointerException here, and configs with a null collection id
    // never match. The comparison is exact and case-sensitive.
    return  collectionId.equals(connectorConfig.getCollectionId());
  }
}
