/*
 * Reads and writes the files of a collection's Solr configuration set in ZooKeeper, for
 * collections backed by SolrCloud only. Each call first resolves the collection through
 * CollectionComponent (404 if unknown). It then resolves the collection's Solr client through
 * SearchClusterComponent (400 unless it is a SolrCloudClient) and addresses the config set manager
 * by the collection's Solr name. Errors are mapped consistently: a missing ZooKeeper node becomes
 * 404, RESTErrors pass through unchanged, and any other failure becomes 500 with the SolrAPI code.
 * putFile can require that the file already exists, and can reload the Solr collection after
 * saving.
 */
package com.ixsadex.apollo.resources;

import com.google.common.base.Optional;
import com.ixsadex.apollo.client.resources.SolrConfigClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.CollectionErrors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.apollo.solr.client.SolrCloudClient;

import java.nio.charset.StandardCharsets;

import javax.inject.Inject;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The files of a collection's Solr configuration set in ZooKeeper (SolrCloud only): read, written
 * and, on request, followed by a reload of the Solr collection.
 */
@ServiceName("solr-config")
@Path("/collections/{collection}/solr-config")
public class SolrConfigResource extends AbstractResource implements SolrConfigClientResource {
  private static final Logger LOG = LoggerFactory.getLogger(SolrConfigResource.class);

  private final CollectionComponent collectionComponent;
  private final SearchClusterComponent searchClusterComponent;

  @Inject
  public SolrConfigResource(ServiceInstanceFactory serviceInstanceFactory,
                            CollectionComponent collectionComponent,
                            SearchClusterComponent searchClusterComponent) {
    super(serviceInstanceFactory);
    this.collectionComponent = collectionComponent;
    this.searchClusterComponent = searchClusterComponent;
  }

  @Override
  public byte[] getConfigNodeAsBytes(String collectionId, String path) throws RESTError {
    // Resolved first, so an unknown id fails with 404 before any ZooKeeper access.
    Collection collection = getCollection(collectionId);
    try {
      // Files are looked up by the collection's Solr name, collection.solrParams.name, not by the
      // id passed in.
      return cloudClient(collectionId).getConfigSetManager().getCollectionConfig(collection.solrParams.name, path);
    } catch (KeeperException.NoNodeException e) {
      throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists,
          "No Solr config file '" + path + "' for collection '" + collectionId + "'");
    } catch (RESTError e) {
      // Rethrows the 400 from cloudClient as it is; without this clause, the catch (Exception)
      // below would turn it into a 500.
      throw e;
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.SolrAPI,
          "Could not read Solr config file '" + path + "' of collection '" + collectionId + "'", e);
    }
  }

  @Override
  public String getConfigNodeAsString(String collectionId, String path) throws RESTError {
    // Decodes the bytes as UTF-8. Invalid byte sequences are replaced with U+FFFD rather than
    // causing a failure.
    return new String(getConfigNodeAsBytes(collectionId, path), StandardCharsets.UTF_8);
  }

  @Override
  public void putFile(String collectionId, String path, boolean createIfMissing, boolean reload,
                      IfMatchHeader ifMatch, byte[] data) throws RESTError {
    Collection collection = getCollection(collectionId);
    String solrCollection = collection.solrParams.name;
    try {
      SolrCloudClient client = cloudClient(collectionId);
      // When creation is not allowed, the existing file is read only to prove that it exists; its
      // content is discarded. A missing file gives a 404 before anything is written.
      if (!createIfMissing) {
        // The inner try is kept narrow so that only the existence check maps NoNodeException to
        // 404; the same exception from the save itself reaches the outer catch and becomes a 500.
        try {
          client.getConfigSetManager().getCollectionConfig(solrCollection, path);
        } catch (KeeperException.NoNodeException e) {
          throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists,
              "No Solr config file '" + path + "' for collection '" + collectionId + "'");
        }
      }
      client.getConfigSetManager().saveCollectionConfig(solrCollection, path, data);
      LOG.info("Saved Solr config file {} of collection {}", path, collectionId);
      // The reload runs only after the save has succeeded. If the reload fails, the response is a
      // 500 even though the new file is already stored.
      if (reload) {
        client.getCollectionsAPI().reloadCollection(solrCollection, true);
      }
    } catch (RESTError e) {
      throw e;
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, CollectionErrors.SolrAPI,
          "Could not save Solr config file '" + path + "' of collection '" + collectionId + "'", e);
    }
  }

  private Collection getCollection(String collectionId) throws RESTError {
    // The lookup result is a Guava Optional; when it is absent, the method throws instead of
    // returning null.
    Optional<Collection> collection = collectionComponent.getCollection(collectionId);
    if (!collection.isPresent()) {
      throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists,
          "The Collection with id '" + collectionId + "' does not exist");
    }
    return collection.get();
  }

  private SolrCloudClient cloudClient(String collectionId) throws RESTError {
    SolrClient client = searchClusterComponent.getSolrClientForCollection(collectionId);
    // instanceof is also false for a null client, so a collection without a resolvable client gets
    // the same 400.
    if (!(client instanceof SolrCloudClient)) {
      throw new RESTError(Response.Status.BAD_REQUEST, CollectionErrors.UnsupportedOperationInNonCloudMode,
          "Solr config files are kept in ZooKeeper only for collections in SolrCloud");
    }
    return (SolrCloudClient) client;
  }
}
