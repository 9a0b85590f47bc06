/*
 * Singleton store for query pipeline definitions kept under the ZooKeeper path /query-pipelines.
 * One instance serves both the read-write store and the registry interfaces. The base store does
 * the work, using Jackson-backed readers and writers that decrypt values on read and encrypt them
 * on write.
 */
package com.ixsadex.apollo.pipeline.query;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.pipeline.QueryPipelineDefinition;
import com.ixsadex.apollo.pipeline.impl.AbstractPipelineDefinitionStore;
import com.ixsadex.apollo.pipeline.query.api.QueryPipelineDefinitionReadWriteStore;
import com.ixsadex.apollo.pipeline.query.api.QueryPipelineDefinitionRegistry;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.security.crypto.StringEncryptor;
import com.ixsadex.apollo.store.DecryptingPipelineReader;
import com.ixsadex.apollo.store.EncryptingPipelineWriter;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class QueryPipelineDefinitionStore extends AbstractPipelineDefinitionStore<QueryPipelineDefinition>
    implements QueryPipelineDefinitionReadWriteStore, QueryPipelineDefinitionRegistry {

  public static final String ZK_PATH = "/query-pipelines";

  @Inject
  public QueryPipelineDefinitionStore(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper,
                                      StringDecryptor decryptor, StringEncryptor encryptor) {
    // The reader's decryptor and the writer's encryptor work as a pair, so what one writes the
    // other can read back.
    super(curator, metricRegistry, ZK_PATH, DecryptingPipelineReader.newDecryptingQueryPipelineReader(mapper, decryptor),
          EncryptingPipelineWriter.newEncryptingQueryPipelineWriter(mapper, encryptor));
  }
}
