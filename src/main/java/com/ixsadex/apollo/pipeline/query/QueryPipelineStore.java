/*
 * Binds the query pipeline store to the "/query-pipelines" path: all storage behaviour comes from
 * PipelineStore, and this subclass only supplies the path and passes its injected dependencies
 * through. As a singleton there is one shared instance.
 */
package com.ixsadex.apollo.pipeline.query;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.pipeline.PipelineStore;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.security.crypto.StringEncryptor;
import com.netflix.governator.annotations.AutoBindSingleton;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton
public class QueryPipelineStore extends PipelineStore {
  private final Logger LOG = LoggerFactory.getLogger(QueryPipelineStore.class);
  /**
   * Public so other query components can refer to this store's path without hard-coding the
   * string.
   */
  public static final String STORE_PATH = "/query-pipelines";


  @Inject
  public QueryPipelineStore(CuratorComponent comp, MetricRegistry metrics,
      ObjectMapper objectMapper, StringEncryptor encryptor, StringDecryptor decryptor){
    // The encryptor and decryptor go to the base store unchanged, along with the Curator
    // component, metrics registry and JSON mapper.
    super(STORE_PATH, comp, metrics, objectMapper, encryptor, decryptor);
  }
}
