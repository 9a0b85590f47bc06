/*
 * Caches index profiles kept under the /index-profiles node. Each item is decoded into an
 * IndexProfile by a Jackson reader, while loading and caching are left to the ItemCache base
 * class.
 */
package com.ixsadex.apollo.pipeline.index;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.models.IndexProfile;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemCache;
import com.ixsadex.apollo.store.ItemReaders;

import javax.inject.Inject;

public class IndexProfileCache extends ItemCache<IndexProfile> {
  public static final String ZK_PATH = "/index-profiles";

  @Inject
  public IndexProfileCache(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper) {
    super(curator, metricRegistry, ZK_PATH, ItemReaders.newJacksonReader(mapper, IndexProfile.class));
  }
}
