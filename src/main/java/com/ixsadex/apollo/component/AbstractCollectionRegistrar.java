/*
 * Creates a fixed list of collections once the application reports it is ready, so subclasses only
 * have to say which collections they need. The container calls init, which stores the collection,
 * search-cluster and link components in fields and then calls create. create holds a lock for the
 * whole pass and calls createCollection for each entry in list order. createCollection makes a
 * missing collection through CollectionManager and links it to the "_system" app. For a collection
 * that already exists, it still calls afterCreation, passing an absent value. Subclasses customise
 * the outcome through the afterError and afterCreation hooks.
 */
package com.ixsadex.apollo.component;

import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.client.resources.IndexPipelineTemplateClientResource;
import com.ixsadex.apollo.client.resources.IndexProfileClientResource;
import com.ixsadex.apollo.client.resources.JobClientResource;
import com.ixsadex.apollo.client.resources.ObjectGroupClientResource;
import com.ixsadex.apollo.client.resources.QueryPipelineClientResource;
import com.ixsadex.apollo.client.resources.QueryPipelineTemplateClientResource;
import com.ixsadex.apollo.client.resources.QueryProfileClientResource;
import com.ixsadex.apollo.client.resources.RecommendationClientResource;
import com.ixsadex.apollo.client.resources.SchedulerClientResource;
import com.ixsadex.apollo.client.resources.SearchLogsClientResource;
import com.ixsadex.apollo.client.resources.SignalClientResource;
import com.ixsadex.apollo.client.resources.SparkClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.store.ItemReadStore;

import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers a set of collections to be created
 */
public abstract class AbstractCollectionRegistrar {
    protected final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * The lock path is built from the concrete subclass name, for example
     * "/locks/BlobCollectionRegistrar", so each subclass locks on its own path.
     */
    private final String LOCK_ZNODE = "/locks/" + getClass().getSimpleName();

    protected final CollectionManager collectionManager;

    private InterProcessLockFactory lockFactory;

    protected final List<CollectionToCreate> collectionsToCreate;

    /**
     * This field and the two below are assigned only in init and are null until then, so create
     * and createCollection must not run before init.
     */
    protected CollectionComponent collectionComponent;
    protected SearchClusterComponent searchClusterComponent;
    protected LinkManager linkManager;

    /**
     * Describes one collection to create. createCollection reads its package-private fields
     * directly and never changes them.
     */
    public static class CollectionToCreate {
        final String collectionName;
        final Collection.CollectionType collectionType;
        final Integer commitWithin;
        final String searchClusterConfigPrefix;
        final String configPrefix;
        final List<String> features;
        final boolean createPipelines;
        final Supplier<Boolean> shouldCreate;

        /**
         * Delegates with a null commitWithin, which the new Collection then receives unchanged.
         */
        public CollectionToCreate(final String collectionName, final Collection.CollectionType collectionType,
                                  final String searchClusterConfigPrefix, final String configPrefix,
                                  final List<String> features, final boolean createPipelines,
                                  @Nullable final Supplier<Boolean> shouldCreate) {
            this(collectionName, collectionType, null, searchClusterConfigPrefix, configPrefix, features,
                    createPipelines, shouldCreate);
        }

        public CollectionToCreate(final String collectionName, final Collection.CollectionType collectionType,
                                  final Integer commitWithin,
                                  final String searchClusterConfigPrefix, final String configPrefix,
                                  final List<String> features, final boolean createPipelines,
                                  @Nullable final Supplier<Boolean> shouldCreate) {
            this.collectionName = collectionName;
            this.collectionType = collectionType;
            this.commitWithin = commitWithin;
            this.searchClusterConfigPrefix = searchClusterConfigPrefix;
            this.configPrefix = configPrefix;
            this.features = features;
            this.createPipelines = createPipelines;
            // A null condition is replaced by one that returns true, so createCollection can call
            // get() without checking for null.
            if (shouldCreate == null) {
                this.shouldCreate = () -> true;
            } else {
                this.shouldCreate = shouldCreate;
            }
        }

        /**
         * Only the collection name is printed, which keeps log lines short.
         */
        @Override
        public String toString() {
            return "CollectionToCreate{" +
                    " '" + collectionName +
                    '\'' +
                    '}';
        }
    }

    @Inject
    public AbstractCollectionRegistrar(CollectionManager collectionManager, InterProcessLockFactory lockFactory,
                                       List<CollectionToCreate> collectionsToCreate) {
        this.collectionManager = collectionManager;

        this.lockFactory = lockFactory;
        this.collectionsToCreate = collectionsToCreate;
    }

    /**
     * The other injected resources are accepted but not stored. The three fields are assigned
     * before create because createCollection reads them.
     */
    @WhenReady
    public void init(CuratorComponent curatorComponent,
                     CollectionComponent collectionComponent,
                     SearchClusterComponent.DefaultSolrClient defaultSolrClient,
                     SearchClusterComponent searchClusterComponent,
                     QueryProfileClientResource queryProfileClientResource,
                     IndexProfileClientResource indexProfileClientResource,
                     QueryPipelineClientResource queryPipelineClientResource,
                     IndexPipelineClientResource indexPipelineClientResource,
                     QueryPipelineTemplateClientResource queryPipelineTemplateClientResource,
                     IndexPipelineTemplateClientResource indexPipelineTemplateClientResource,
                     SignalClientResource signalClientResource,
                     ObjectGroupClientResource objectGroupClientResource,
                     SparkClientResource sparkClientResource,
                     JobClientResource jobClientResource,
                     SearchLogsClientResource searchLogsClientResource,
                     RecommendationClientResource recommendationClientResource,
                     SchedulerClientResource schedulerClientResource,
                     LinkManager linkManager) throws Exception, RESTError {
        this.collectionComponent = collectionComponent;
        this.searchClusterComponent = searchClusterComponent;
        this.linkManager = linkManager;

        create(lockFactory);

    }

    protected void create(InterProcessLockFactory lockFactory) throws Exception, RESTError {
        // try-with-resources releases the lock even when an entry throws. The first exception ends
        // the loop, so later entries are not attempted in that pass.
        try (AutoCloseable lock = lockFactory.acquireClosableLock(LOCK_ZNODE)) {
            for (CollectionToCreate collectionToCreate : collectionsToCreate) {
                createCollection(collectionToCreate);
            }
        }


    }

    protected void createCollection(CollectionToCreate collectionToCreate) throws RESTError {
        String collectionName = collectionToCreate.collectionName;
        // An existing collection is never recreated, and its condition is not evaluated.
        // afterCreation receives an absent value so subclasses can tell this case from a fresh
        // creation.
        if (!collectionComponent.hasCollection(collectionName)) {
            if (collectionToCreate.shouldCreate.get()) {
                // The creation time is the current moment and commitWithin comes from the entry.
                // The remaining constructor arguments are null.
                Collection collection = new Collection(collectionName, new Date(), null,
                        collectionToCreate.commitWithin, null, null);
                // This stays null if afterError returns instead of throwing, and in that case the
                // link and the afterCreation call below are skipped.
                ItemReadStore.ItemAndVersion<Collection> itemAndVersion = null;
                try {
                    itemAndVersion = collectionManager.createSystemCollection(collection,
                            collectionToCreate.collectionType, collectionToCreate.searchClusterConfigPrefix,
                            collectionToCreate.configPrefix, collectionToCreate.features,
                            collectionToCreate.createPipelines, null);
                } catch (RESTError e) {
                    // By default this rethrows, so the error leaves createCollection and ends the
                    // loop in create.
                    afterError(e);
                }

                if (itemAndVersion != null) {
                    // The new collection is linked in context of the "_system" app. The
                    // if-not-exists call keeps a repeated run from adding a second link.
                    linkManager.addLinkIfNotExists(FusionResource.collection(collectionName), FusionResource.app("_system"), LinkType.InContextOf);
                    afterCreation(itemAndVersion);
                }
            } else {
                log.info("Not creating collection '" + collectionToCreate.collectionName + " because its condition returned false.");
            }
        } else {
            afterCreation(ItemReadStore.ItemAndVersion.absent());
        }
    }

    /**
     * Hook for creation failures: the default rethrows unchanged, and an override may wrap the
     * error or return to suppress it.
     */
    protected void afterError(RESTError error) throws RESTError {
        throw error;
    }

    /**
     * Hook with an empty default. It gets either the created item or an absent value when the
     * collection already existed.
     */
    protected void afterCreation(ItemReadStore.ItemAndVersion<Collection> itemAndVersion) throws RESTError {

    }

}
