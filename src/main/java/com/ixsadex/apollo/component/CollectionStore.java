package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemStoreException;
import com.ixsadex.apollo.store.ItemWriters;

import javax.inject.Inject;

/**
 * The collection definitions, one JSON item per collection id under "/collections" (the path
 * {@link CollectionComponent} watches). Writes go through here; reads of the watched copy through
 * {@link CollectionComponent}, which is refreshed on each write so that the writer's next read (and
 * the collection change listeners, e.g. the cached partitioning of a collection) sees the write.
 */
@Singleton
public class CollectionStore extends ItemStore<Collection> {
  public static final String PATH = "/collections";

  private CollectionComponent collectionComponent;

  @Inject
  public CollectionStore(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper) {
    super(curator, metricRegistry, PATH,
        ItemReaders.newJacksonReader(mapper, Collection.class), ItemWriters.newJacksonWriter(mapper, Collection.class));
  }

  @Inject
  public void setCollectionComponent(CollectionComponent collectionComponent) {
    this.collectionComponent = collectionComponent;
  }

  @Override
  public int createItem(String id, Collection item) throws ItemStoreException {
    int version = super.createItem(id, item);
    refresh(id);
    return version;
  }

  @Override
  public int replaceItem(String id, Collection item, int version) throws ItemStoreException {
    int newVersion = super.replaceItem(id, item, version);
    refresh(id);
    return newVersion;
  }

  @Override
  public boolean deleteItem(String id, int version) throws ItemStoreException {
    boolean deleted = super.deleteItem(id, version);
    refresh(id);
    return deleted;
  }

  private void refresh(String id) {
    if (collectionComponent != null) {
      collectionComponent.refresh(id);
    }
  }

  /**
   * The ZooKeeper path of the collection's item; also the path its lock is taken on.
   */
  @Override
  public String getPath(String id) {
    return super.getPath(id);
  }
}
