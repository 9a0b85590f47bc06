package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;

import javax.inject.Inject;

/**
 * The collection definitions, one JSON item per collection id under "/collections" (the path
 * {@link CollectionComponent} watches). Writes go through here; reads of the watched copy through
 * {@link CollectionComponent}.
 */
@Singleton
public class CollectionStore extends ItemStore<Collection> {
  public static final String PATH = "/collections";

  @Inject
  public CollectionStore(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper) {
    super(curator, metricRegistry, PATH,
        ItemReaders.newJacksonReader(mapper, Collection.class), ItemWriters.newJacksonWriter(mapper, Collection.class));
  }

  /**
   * The ZooKeeper path of the collection's item; also the path its lock is taken on.
   */
  @Override
  public String getPath(String id) {
    return super.getPath(id);
  }
}
