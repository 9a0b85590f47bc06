package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;

import javax.inject.Inject;

/**
 * The search clusters (Solr installations) the platform knows, one JSON item per cluster id under
 * "/search-clusters". {@link Cache} is the watched, read-only copy used on every request.
 */
@Singleton
public class SearchClusterStore extends ItemStore<SearchCluster> {
  public static final String PATH = "/search-clusters";

  @Inject
  public SearchClusterStore(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper) {
    super(curator, metricRegistry, PATH,
        ItemReaders.newJacksonReader(mapper, SearchCluster.class), ItemWriters.newJacksonWriter(mapper, SearchCluster.class));
  }

  @Singleton
  public static class Cache extends ItemCache<SearchCluster> {

    @Inject
    public Cache(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper) {
      super(curator, metricRegistry, PATH, ItemReaders.newJacksonReader(mapper, SearchCluster.class));
    }
  }
}
