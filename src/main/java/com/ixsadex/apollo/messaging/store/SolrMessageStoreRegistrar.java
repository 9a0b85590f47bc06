/*
 * Makes sure the message store collection exists once startup is ready. It looks the collection up
 * by its configured name. If it is absent, it creates it as a MESSAGES collection on the
 * configured search cluster, links it in the context of the "_system" app, and reloads it through
 * the SolrCloud client. If it already exists, it only compares the stored search cluster with the
 * configured one and warns on a mismatch. Failures during creation are logged rather than thrown,
 * so startup continues without the collection.
 */
package com.ixsadex.apollo.messaging.store;

import com.google.common.base.Optional;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.component.CollectionManager;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.solr.client.SolrCloudClient;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Date;

import javax.inject.Inject;

import org.apache.commons.configuration.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to init the message store collection.
 *
 */
@Singleton
@AutoBindSingleton
public class SolrMessageStoreRegistrar {

    private static transient Logger log = LoggerFactory.getLogger(SolrMessageStoreRegistrar.class);

    private final CollectionManager collectionMgr;

    private final SolrMessageStoreConfiguration config;

    private final ConfigurationComponent configurationComp;
    private final SearchClusterComponent searchClusterComponent;

    @Inject
    public SolrMessageStoreRegistrar(CollectionManager collectionMgr,
                                     SolrMessageStoreConfiguration config, ConfigurationComponent configurationComp, SearchClusterComponent searchClusterComponent) {
        this.collectionMgr = collectionMgr;
        this.config = config;
        this.configurationComp = configurationComp;
        this.searchClusterComponent = searchClusterComponent;
    }

    @WhenReady
    public void init(SearchClusterComponent searchClusterComp, LinkManager linkManager) {
        String collectionName = config.collectionName.get();

        // The cluster name is the "clusterName" property under com.ixsadex.apollo.blobs,
        // defaulting to "default".
        String searchClusterName = ConfigurationComponent.getPropertyFromConfigurations("clusterName", "default", new Configuration[]{configurationComp.getConfiguration().subset("com.ixsadex.apollo.blobs")});
        // The lookup result is turned into a Guava Optional, which later lines test.
        Optional<Collection> coll = collectionMgr.getCollection(collectionName).toOptional();
        if (coll.isPresent() == false) {
            try {
                // The collection records the current time and the cluster name found above.
                Collection collection = new Collection(collectionName, new Date(), searchClusterName, -1, null, null);
                collection.type = Collection.CollectionType.MESSAGES;
                collectionMgr.createCollection(collection, false);
                // The link is added only if absent, so repeating this path adds no duplicates.
                linkManager.addLinkIfNotExists(FusionResource.collection(collectionName), FusionResource.app("_system"), LinkType.InContextOf);
                // A client of another type fails the cast, and the catch below logs the failure.
                SolrCloudClient solrClient = (SolrCloudClient) searchClusterComponent.getSolrClientForCollection(collectionName);
                solrClient.reloadCollection(collectionName);
                solrClient.reloadCollection(collectionName);
            } catch (Exception | RESTError exception) {
                log.error("Error while creating file store collection '" + collectionName + "': ", exception);
                return;
            }
        }
        // coll still holds the lookup from before creation, so a newly created collection skips
        // this check; it applies only to one that already existed.
        if (coll.isPresent()) {
            // Warns only when both cluster names are known and differ; the collection is not
            // moved.
            if (coll.get().searchClusterId != null && searchClusterName != null && coll.get().searchClusterId.equals(searchClusterName) == false) {
                log.warn("File store collection '" + collectionName + "' is supposed to be on search cluster '" + searchClusterName +
                        "' but it is on '" + coll.get().searchClusterId + "'. Collection moving is not yet implemented; delete the collection via " +
                        "the collection API and recreate.");
            }
        }
    }
}
