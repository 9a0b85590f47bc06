/*
 * Registers a single BLOBS collection named by BlobConfiguration.solrCollection, with commitWithin
 * -1, no features, no pipelines and a condition that is always true. After a fresh creation,
 * afterCreation disables the Solr document cache, adds the binary raw-data field, drops the
 * catch-all copy field into _text_ and reloads the collection. When the collection already
 * existed, afterCreation instead compares its search cluster with the configured clusterName and
 * logs a warning on mismatch. Both failure paths report a 500 RESTError with
 * BlobCollectionNotCreated.
 */
package com.ixsadex.apollo.component;

import com.google.common.base.Optional;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.error.BlobErrors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.solr.client.SolrCloudClient;
import com.ixsadex.apollo.solr.client.models.SolrCopyField;
import com.ixsadex.apollo.solr.client.models.SolrField;
import com.ixsadex.apollo.store.ItemReadStore;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Collections;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

@Singleton
@AutoBindSingleton
public class BlobCollectionRegistrar extends AbstractCollectionRegistrar {

    private final ConfigurationComponent configurationComponent;
    private final BlobConfiguration blobConfig;

    @Inject
    public BlobCollectionRegistrar(CollectionManager collectionManager, InterProcessLockFactory lockFactory,
                                   ConfigurationComponent configurationComponent, BlobConfiguration blobConfig) {
        // The -1 is passed as commitWithin, and the supplier makes the condition always true, so
        // creation depends only on whether the collection already exists.
        super(collectionManager, lockFactory, Collections.singletonList(new CollectionToCreate(blobConfig.solrCollection,
                Collection.CollectionType.BLOBS, -1,
                "com.ixsadex.apollo.blobs",
                "com.ixsadex.apollo.blobs.solr", Collections.emptyList(), false, () -> true)));
        this.configurationComponent = configurationComponent;
        this.blobConfig = blobConfig;
    }

    @Override
    protected void afterCreation(ItemReadStore.ItemAndVersion<Collection> itemAndVersion) throws RESTError {
        // clusterName is read from the "com.ixsadex.apollo.blobs" subset, falling back to
        // "default". It is computed before the branch but used only when the collection already
        // existed.
        String searchClusterName = ConfigurationComponent.getPropertyFromConfigurations("clusterName",
                "default", configurationComponent.getConfiguration().subset("com.ixsadex.apollo.blobs"));
        if (itemAndVersion.isPresent()) {
            try {
                String collectionName = itemAndVersion.get().id;
                // The cast assumes a SolrCloud client. A ClassCastException would be caught below
                // and wrapped like any other failure.
                SolrCloudClient solrClient = (SolrCloudClient)searchClusterComponent.getSolrClientForCollection(collectionName);
                solrClient.getSolrConfigAPI().disableDocumentCache(collectionName);

                // add the binary rawdata_bin field explicitly
                solrClient.getSchemaAPI().addField(collectionName, new SolrField(BlobConfiguration.Field.RAWDATA.fieldName, "binary", false, true, false));

                // drop the catch-all copy field into _text_
                solrClient.getSchemaAPI().deleteCopyField(collectionName, new SolrCopyField("*", "_text_"));
                // The reload makes the config and schema changes above take effect on the
                // collection.
                solrClient.reloadCollection(collectionName);

            } catch (Exception exception) {
                // The collection was already created at this point and is not removed, so a
                // failure here leaves it in place without these changes.
                throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, BlobErrors.BlobCollectionNotCreated,
                        "Error while creating file store collection '" + blobConfig.solrCollection + "': ",
                        exception);
            }
        } else {
            String collectionName = blobConfig.solrCollection;
            com.google.common.base.Optional<Collection> coll = collectionComponent.getCollection(collectionName);
            // A warning is logged only when both cluster ids are known and differ. Nothing is
            // moved.
            if (coll.isPresent() && coll.get().searchClusterId != null && searchClusterName != null &&
                    !coll.get().searchClusterId.equals(searchClusterName)) {

                log.warn("File store collection '" + collectionName + "' is supposed to be on search cluster '" + searchClusterName +
                        "' but it is on '" + coll.get().searchClusterId + "'. Collection moving is not yet implemented; delete the collection via the collection API " +
                        "and recreate.");
            }
        }
    }

    @Override
    protected void afterError(RESTError error) throws RESTError {
        // The original error is kept as the cause and given the blob-specific error code.
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, BlobErrors.BlobCollectionNotCreated,
                "Error while creating file store collection '" + blobConfig.solrCollection + "'",
                error);
    }

}
