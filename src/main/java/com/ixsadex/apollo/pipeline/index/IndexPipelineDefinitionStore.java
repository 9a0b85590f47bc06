/*
 * Stores index pipeline definitions under a fixed ZooKeeper path, using the injected curator
 * component. It does this by handing the shared pipeline definition store base class that path, a
 * reader built from the object mapper and decryptor, and a writer built from the same mapper and
 * the encryptor.
 */
package com.ixsadex.apollo.pipeline.index;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.pipeline.IndexPipelineDefinition;
import com.ixsadex.apollo.pipeline.impl.AbstractPipelineDefinitionStore;
import com.ixsadex.apollo.pipeline.index.api.IndexPipelineDefinitionReadWriteStore;
import com.ixsadex.apollo.pipeline.index.api.IndexPipelineDefinitionRegistry;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.security.crypto.StringEncryptor;
import com.ixsadex.apollo.store.DecryptingPipelineReader;
import com.ixsadex.apollo.store.EncryptingPipelineWriter;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class IndexPipelineDefinitionStore extends AbstractPipelineDefinitionStore<IndexPipelineDefinition>
    implements IndexPipelineDefinitionRegistry, IndexPipelineDefinitionReadWriteStore {

  /**
   * Root node for this store's definitions. It is public, so other code can refer to the same
   * location.
   */
  public static final String ZK_PATH = "/index-pipelines";

  @Inject
  public IndexPipelineDefinitionStore(CuratorComponent curator,
          MetricRegistry metricRegistry, ObjectMapper mapper, StringDecryptor decryptor, StringEncryptor encryptor) {
    // The reader and writer are made once here and kept by the base class for the life of this
    // singleton.
    super(curator, metricRegistry, ZK_PATH,
        DecryptingPipelineReader.newDecryptingIndexPipelineReader(mapper, decryptor),
        EncryptingPipelineWriter.newEncryptingIndexPipelineWriter(mapper, encryptor));
  }
}
