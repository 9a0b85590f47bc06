/*
 * Provides the query-side stage configuration cache, a singleton StageConfigCache subclass that
 * adds no behaviour of its own. It is built with only a decryptor and no encryptor.
 */
package com.ixsadex.apollo.pipeline.query;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.pipeline.StageConfigCache;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.netflix.governator.annotations.AutoBindSingleton;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton
public class QueryStageConfigCache extends StageConfigCache {

  private final Logger LOG = LoggerFactory.getLogger(QueryStageConfigCache.class);
  @Inject
  public QueryStageConfigCache(CuratorComponent comp, MetricRegistry metrics,
      ObjectMapper objectMapper, StringDecryptor decryptor){
    // Reuses QueryStageConfigStore.STORE_PATH so the cache and the stage store share one path;
    // renaming that constant moves both together.
    super(QueryStageConfigStore.STORE_PATH, comp, metrics, objectMapper, decryptor);
  }

}
