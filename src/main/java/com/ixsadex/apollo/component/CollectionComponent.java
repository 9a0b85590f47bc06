/*
 * Keeps Collection definitions stored under "/collections" through ItemCache, decoding each item
 * with a Jackson reader, and tells registered CollectionChangeAware listeners of every add, update
 * or removal by collection id. Listeners are kept in a list guarded by its own monitor, and each
 * event runs over a copy so callbacks never hold that lock. A static helper finds the app that a
 * collection is linked to.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.solr.client.SolrAPIException;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemStoreException;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
@Singleton
public class CollectionComponent extends ItemCache<Collection> {

    private static final Logger log = LoggerFactory.getLogger(CollectionComponent.class);

    /**
     * Every access synchronizes on this list; the event methods iterate over a copy from
     * cloneListeners, not the list itself.
     */
    protected LinkedList<CollectionChangeAware> collectionChangeListeners = new LinkedList<CollectionChangeAware>();

    public interface CollectionChangeAware {

        void onCollectionRemoved(String collectionId);

        void onCollectionAdded(String collectionId);

        void onCollectionUpdated(String collectionId);
    }

    @Inject
    public CollectionComponent(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper) {
        super(curator, metricRegistry, "/collections",
                ItemReaders.newJacksonReader(mapper, Collection.class));
    }

    public java.util.List<Collection> listCollections() throws ItemStoreException {
        return super.getItems();
    }

    public boolean hasCollection(String collectionId) {
        return super.hasItem(collectionId);
    }

    public Optional<Collection> getCollection(String id) throws ItemStoreException {
        // Only the item is returned; the version that ItemReadStore keeps with it is dropped.
        ItemReadStore.ItemAndVersion<Collection> iv = getItem(id);
        if (iv.isPresent()) {
            return Optional.of(iv.get());
        }
        return Optional.absent();
    }

    public int getTotalCollectionCount() throws SolrAPIException, IOException {
        return super.listItems().size();
    }

    public void addCollectionChangeListener(CollectionChangeAware listener) {
        synchronized (collectionChangeListeners) {
            collectionChangeListeners.add(listener);
        }
    }

    /**
     * Copying under the lock lets a listener register another listener during a callback without
     * disturbing the loop; a listener added after the copy misses that event.
     */
    protected List<CollectionChangeAware> cloneListeners() {
        List<CollectionChangeAware> list;
        synchronized (collectionChangeListeners) {
            list = (List<CollectionChangeAware>)collectionChangeListeners.clone();
        }
        return list;
    }

    protected void onItemRemoved(String itemPath, ItemReadStore.ItemAndVersion<Collection> item) {
        for (CollectionChangeAware listener : cloneListeners()) {
            listener.onCollectionRemoved(item.get().getId());
        }
    }

    protected void onItemAdded(String itemPath, ItemReadStore.ItemAndVersion<Collection> item) {
        for (CollectionChangeAware listener : cloneListeners()) {
            listener.onCollectionAdded(item.get().getId());
        }
    }

    protected void onItemUpdated(String itemPath, ItemReadStore.ItemAndVersion<Collection> item) {
        for (CollectionChangeAware listener : cloneListeners()) {
            listener.onCollectionUpdated(item.get().getId());
        }
    }

    @NotNull
    public static Optional<String> getAppName(String collectionId, LinkManager linkManager) {
        FusionResource collectionResource = FusionResource.collection(collectionId);
        List<Link> links = linkManager.newLinkStreamBuilder()
                .setSubjectValue(collectionResource)
                .setBypassCache(true)
                .setReturnTransitive(false)
                .build()
                .filter(link -> link.getObject().getType().equals(FusionResourceType.APP))
                .filter(link -> link.getLinkType().normalize().equals(LinkType.InContextOf.normalize()))
                .collect(Collectors.toList());
        if (links.size() == 1) {
            Link appLink = links.get(0);
            FusionResource appResource = appLink.getObject();
            return Optional.of(appResource.getId());
        }
        return Optional.absent();
    }
}
