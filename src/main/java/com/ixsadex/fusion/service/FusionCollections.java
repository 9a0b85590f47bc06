package com.ixsadex.fusion.service;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.FusionTarget;
import com.ixsadex.apollo.client.resources.CollectionClientResource;
import com.ixsadex.apollo.client.response.FusionResponse;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.rest.IfMatchHeader;

import javax.ws.rs.core.Response;

/**
 * Client for the collections resource of the API, as the connector stores use it for their own
 * collections (e.g. the crawl DB collection of a connector config). Failed calls throw
 * IllegalStateException carrying the API's error.
 */
public class FusionCollections {

  private final FusionClient fusionClient;

  public FusionCollections(FusionClient fusionClient) {
    this.fusionClient = fusionClient;
  }

  private FusionTarget<CollectionClientResource> target() {
    return fusionClient.target(CollectionClientResource.class);
  }

  public boolean collectionExists(String collectionId) {
    FusionResponse response = target().get(resource -> resource.getCollection(collectionId));
    if (response.getStatusCode() == Response.Status.NOT_FOUND.getStatusCode()) {
      return false;
    }
    check(response, "read", collectionId);
    return true;
  }

  /**
   * Creates the collection without the default pipelines that the API would make for it.
   */
  public void createCollection(String collectionId) {
    check(target().get(resource -> resource.createCollection(new Collection(collectionId), false)), "create", collectionId);
  }

  /**
   * Deletes the collection together with its Solr collection and data.
   */
  public void deleteCollection(String collectionId) {
    check(target().run(resource -> resource.deleteCollection(collectionId, true, true, false, IfMatchHeader.DEFAULT)),
        "delete", collectionId);
  }

  private static void check(FusionResponse response, String action, String collectionId) {
    if (!response.isSuccessful()) {
      throw new IllegalStateException("Could not " + action + " collection " + collectionId + ": "
          + response.getError().getMessage(), response.getError());
    }
  }
}
