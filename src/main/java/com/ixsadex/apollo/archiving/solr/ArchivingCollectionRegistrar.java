/*
 * Makes sure the Solr collection for archived data exists at startup, but only when the archiver
 * or the metadata store is configured as "solr". The startup method takes a lock shared across
 * processes through Curator so that concurrent nodes do not race, then runs the creation step.
 * Creation registers the collection as an archiving collection, links it to the "_system" app,
 * changes its Solr config and schema, and reloads it. An existing collection is left unchanged,
 * with a warning if it is on a different search cluster than configured.
 */
package com.ixsadex.apollo.archiving.solr;

import com.google.common.base.Optional;
import com.google.inject.Singleton;
import com.ixsadex.apollo.archiving.ArchivingConfiguration;
import com.ixsadex.apollo.common.error.ArchivingErrors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.component.CollectionManager;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.DefaultSearchClusterRegistrar;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.solr.client.SolrCloudClient;
import com.ixsadex.apollo.solr.client.models.SolrField;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Date;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreMutex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ensures archiving collection exists in Solr
 */
@Singleton
@AutoBindSingleton
public class ArchivingCollectionRegistrar {
    private static final Logger LOG = LoggerFactory.getLogger(ArchivingCollectionRegistrar.class);
    private final ConfigurationComponent configurationComponent;
    private final CollectionManager collectionManager;
    private final ArchivingConfiguration archivingConfiguration;
    /**
     * Every instance uses this same lock path, for example "/locks/ArchivingCollectionRegistrar",
     * which is what makes the mutex exclude other processes.
     */
    private static final String LOCK_ZNODE = "/locks/" + ArchivingCollectionRegistrar.class.getSimpleName();

    @Inject
    public ArchivingCollectionRegistrar (CollectionManager collectionManager,
                                  ConfigurationComponent configurationComponent,
                                  ArchivingConfiguration archivingConfiguration) {
        this.configurationComponent = configurationComponent;
        this.collectionManager = collectionManager;
        this.archivingConfiguration = archivingConfiguration;
    }

    @WhenReady
    public void init(CuratorComponent curatorComponent, SearchClusterComponent searchClusterComponent,
                     DefaultSearchClusterRegistrar.DefaultSearchCluster defaultSearchCluster, LinkManager linkManager) throws Exception, RESTError {
        if (!"solr".equals(archivingConfiguration.archiverName) && !"solr".equals(archivingConfiguration.metadataStoreName)) {
            return;
        }
        // This Curator mutex is not reentrant. acquire blocks while another process holds it, and
        // the finally block releases it even when creation throws.
        InterProcessSemaphoreMutex lock = new InterProcessSemaphoreMutex(curatorComponent.get(), LOCK_ZNODE);
        lock.acquire();
        try {
            createArchivingCollection(searchClusterComponent, linkManager);
        } finally {
            lock.release();
        }
    }

    private void createArchivingCollection(SearchClusterComponent searchClusterComponent, LinkManager linkManager) throws RESTError {
        String collectionName = archivingConfiguration.solrCollection;
        // The target cluster is read from the clusterName property in the com.ixsadex.apollo.blobs
        // configuration subset, with "default" passed as the fallback.
        String searchClusterName = ConfigurationComponent.getPropertyFromConfigurations("clusterName",
                "default", configurationComponent.getConfiguration().subset("com.ixsadex.apollo.blobs"));
        // The lookup happens once, before any creation, so the cluster check below applies only to
        // a collection that already existed.
        Optional<Collection> coll = collectionManager.getCollection(collectionName).toOptional();
        if (!coll.isPresent()) {
            try {
                Collection collection = new Collection(collectionName, new Date(),
                       searchClusterName, -1, null, null);
                collection.type = Collection.CollectionType.ARCHIVING; // set to archiving
                collectionManager.createCollection(collection, false);
                linkManager.addLinkIfNotExists(FusionResource.collection(collectionName), FusionResource.app("_system"), LinkType.InContextOf);
                // The cast expects a SolrCloud client. Any other type fails with
                // ClassCastException, which the catch below wraps.
                SolrCloudClient solrClient = (SolrCloudClient) searchClusterComponent.getSolrClientForCollection(collectionName);
                solrClient.getSolrConfigAPI().disableDocumentCache(collectionName);
                // This adds the binary rawdata_bin field that holds chunk bytes. The reload that
                // follows applies the cache and schema changes.
                solrClient.getSchemaAPI().addField(collectionName, new SolrField(Field.RAWDATA.getFieldName(), "binary", false, true, false));
                solrClient.reloadCollection(collectionName);
            } catch (Exception | RESTError exception) {
                throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, ArchivingErrors.InvalidState,
                        "Error while creating archiving store collection '" + collectionName + "': ", exception);
            }
        }

        // Only a mismatch between two non-null cluster names is reported, and the collection is
        // not touched.
        if (coll.isPresent() && coll.get().searchClusterId != null && searchClusterName != null
                && !coll.get().searchClusterId.equals(searchClusterName))
        {
            LOG.warn("Archiving collection '" + collectionName + "' is supposed to be on search cluster '" +
                    searchClusterName + "' but it is on '" + coll.get().searchClusterId + "'. " +
                    "Collection moving is not yet implemented; delete the collection via the collection API and recreate.");
        }
    }
}
