/*
 * Cache of query profiles stored under the ZooKeeper path /query-profiles, each parsed into a
 * QueryProfile by a Jackson reader; the caching itself is done by ItemCache.
 */
package com.ixsadex.apollo.pipeline.query;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.models.QueryProfile;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemCache;
import com.ixsadex.apollo.store.ItemReaders;

import javax.inject.Inject;

public class QueryProfileCache extends ItemCache<QueryProfile> {

  public static final String ZK_PATH = "/query-profiles";

  @Inject
  public QueryProfileCache(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper) {
    super(curator, metricRegistry, ZK_PATH, ItemReaders.newJacksonReader(mapper, QueryProfile.class));
  }
}
