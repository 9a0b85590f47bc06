/*
 * Creates the access-control collection named by the injected AccessControlInfo only when
 * FusionCollections, built here from the client, reports that it does not exist yet.
 */
package com.ixsadex.fusion.service.connectors.job.factory;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.fusion.connector.plugin.api.security.AccessControlInfo;
import com.ixsadex.fusion.connector.plugin.api.security.AccessControlStoreFactory;
import com.ixsadex.fusion.service.FusionCollections;

import javax.inject.Inject;

/**
 * Makes the access control collection of a connector job through the API, when it is missing.
 */
public class DefaultAccessControlStoreFactory implements AccessControlStoreFactory {

  private final FusionCollections fusionCollections;
  private final AccessControlInfo accessControlInfo;

  @Inject
  public DefaultAccessControlStoreFactory(FusionClient fusionClient, AccessControlInfo accessControlInfo) {
    this.fusionCollections = new FusionCollections(fusionClient);
    this.accessControlInfo = accessControlInfo;
  }

  @Override
  public synchronized void createIfNeeded() {
    String collection = accessControlInfo.getAccessCollectionName();
    if (!fusionCollections.collectionExists(collection)) {
      fusionCollections.createCollection(collection);
    }
  }
}
