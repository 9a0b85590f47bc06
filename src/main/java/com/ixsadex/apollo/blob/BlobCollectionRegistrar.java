/*
 * Creates the Solr collection that backs the blob file store when it does not exist yet, under a
 * cluster-wide lock. init takes a Curator inter-process mutex and then calls
 * createFilestoreCollection. That method looks the collection up and, if it is absent, registers
 * it as a BLOBS collection and links it to the _system app. It then adjusts the collection's Solr
 * config and schema and reloads it. If the collection already exists nothing is changed, and a
 * warning is logged when it sits on a different search cluster than the configured one.
 */
package com.ixsadex.apollo.blob;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.error.BlobErrors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.CollectionManager;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.DefaultSearchClusterRegistrar;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.solr.client.SolrCloudClient;
import com.ixsadex.apollo.solr.client.models.SolrCopyField;
import com.ixsadex.apollo.solr.client.models.SolrField;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.IOException;
import java.util.Date;

import javax.ws.rs.core.Response;

import org.apache.commons.configuration.Configuration;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreMutex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers the file store (blob) collection during startup
 */
@Singleton
@AutoBindSingleton
public class BlobCollectionRegistrar {
  private static final Logger LOG = LoggerFactory.getLogger(BlobCollectionRegistrar.class);

  private final ConfigurationComponent configurationComponent;
  private final CollectionManager collectionManager;
  private final BlobConfiguration blobConfig;
  /**
   * Shared ZooKeeper path for the mutex; because it is built from the class name, every node
   * running this class contends on the same lock.
   */
  private static final String LOCK_ZNODE = "/locks/" + BlobCollectionRegistrar.class.getSimpleName();

  @Inject
  public BlobCollectionRegistrar(CollectionManager collectionManager,
                                 ConfigurationComponent configurationComponent,
                                 BlobConfiguration blobConfig) {
    this.configurationComponent = configurationComponent;
    this.collectionManager = collectionManager;
    this.blobConfig = blobConfig;
  }

  @WhenReady
  public void init(CuratorComponent curatorComponent,
                   CollectionComponent collectionComponent,
                   SearchClusterComponent searchClusterComponent,
                   DefaultSearchClusterRegistrar.DefaultSearchCluster defaultSearchCluster,
                   LinkManager linkManager) throws Exception, RESTError {

    // Acquiring before the try means release only runs once the lock is held; holding it across
    // both the lookup and the creation keeps two nodes from both seeing the collection absent and
    // both creating it.
    InterProcessSemaphoreMutex lock = new InterProcessSemaphoreMutex(curatorComponent.get(), LOCK_ZNODE);
    lock.acquire();
    try {
      createFilestoreCollection(collectionComponent, searchClusterComponent, linkManager);
    } finally {
      lock.release();
    }
  }

  public void createFilestoreCollection(CollectionComponent collectionComponent, SearchClusterComponent searchClusterComponent, LinkManager linkManager) throws RESTError {
    String collectionName = blobConfig.solrCollection;
    // Reads "clusterName" from the "com.ixsadex.apollo.blobs" configuration subset and falls
    // back to "default" when it is not set.
    String searchClusterName = (String) ConfigurationComponent.getPropertyFromConfigurations("clusterName",
        "default", new Configuration[]{configurationComponent.getConfiguration().subset("com.ixsadex.apollo.blobs")});

    // A lookup that fails with IOException is only logged and leaves this absent, so the method
    // then goes on to attempt creation.
    Optional<Collection> coll = Optional.absent();
    try {
      coll = collectionComponent.getCollection(collectionName);
    } catch (IOException e) {
      LOG.error("Error while trying to verify collection '" + collectionName + "'");
    }
    if (!coll.isPresent()) {
      try {
        // The collection is placed on the configured search cluster name, which is "default" when
        // no clusterName is set.
        Collection collection = new Collection(collectionName, new Date(), searchClusterName, -1, null, null);
        collection.type = Collection.CollectionType.BLOBS;

        collectionManager.createCollection(collection, false);

        linkManager.addLinkIfNotExists(FusionResource.collection(collectionName),
            FusionResource.app("_system"),
            LinkType.InContextOf);

        SolrCloudClient solrClient = (SolrCloudClient) searchClusterComponent.getSolrClientForCollection(collectionName);
        // These schema and config edits go through the Solr client for this collection and only
        // take effect after the reload below.
        solrClient.getSolrConfigAPI().disableDocumentCache(collectionName);
        // RAWDATA is typed "binary" so that part documents can hold the raw blob bytes.
        solrClient.getSchemaAPI().addField(collectionName, new SolrField(SolrBlobStore.Field.RAWDATA.fieldName, "binary", false, true, false));

        // disable the default copyField!
        solrClient.getSchemaAPI().deleteCopyField(collectionName, new SolrCopyField("*", "_text_"));
        solrClient.reloadCollection(collectionName);
      } catch (Exception | RESTError exception) {
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, BlobErrors.BlobCollectionNotCreated,
            "Error while creating file store collection '" + collectionName + "': ", exception);
      }
    }

    // warn if the existing file store collection is not on the configured search cluster
    if (coll.isPresent() && coll.get().searchClusterId != null && searchClusterName != null &&
        !coll.get().searchClusterId.equals(searchClusterName)) {

      LOG.warn("File store collection '"+collectionName+"' is supposed to be on search cluster '" + searchClusterName + "' " +
          "but it is on '" + coll.get().searchClusterId +"'. Collection moving is not yet " +
          "implemented; delete the collection via the collection API and recreate.");
    }


  }
}
