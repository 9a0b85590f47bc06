/*
 * Binds the query stage configuration store to the "/query-stages" path. All storage logic lives
 * in StageConfigStore, and this singleton only supplies the path and forwards its injected
 * dependencies.
 */
package com.ixsadex.apollo.pipeline.query;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.pipeline.StageConfigStore;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.security.crypto.StringEncryptor;
import com.netflix.governator.annotations.AutoBindSingleton;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton
public class QueryStageConfigStore extends StageConfigStore {
  private final Logger LOG = LoggerFactory.getLogger(QueryStageConfigStore.class);
  /**
   * QueryStageConfigCache reads this constant, so changing it also changes the path that cache is
   * built with.
   */
  public static final String STORE_PATH = "/query-stages";

  @Inject
  public QueryStageConfigStore(CuratorComponent comp, MetricRegistry metrics,
      ObjectMapper objectMapper, StringEncryptor encryptor, StringDecryptor decryptor) {
    // Unlike the cache, the store is given both an encryptor and a decryptor.
    super(STORE_PATH, comp, metrics, objectMapper, encryptor, decryptor);
  }
}
