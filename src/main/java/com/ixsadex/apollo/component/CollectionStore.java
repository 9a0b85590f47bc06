package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;

import javax.inject.Inject;

/**
 * The collections, one JSON item per collection id under "/collections".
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
   * The ZooKeeper path of the collection's item (what locks on one collection are keyed by).
   */
  public String getPath(String collectionId) {
    return PATH + "/" + collectionId;
  }
}
