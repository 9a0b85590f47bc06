/*
 * A singleton ItemStore of StageConfig items kept under the ZooKeeper path /index-stages, reached
 * through the Curator component. Items are mapped with the injected Jackson ObjectMapper. The
 * writer is built with StringEncryptor and the reader with StringDecryptor, so stored configs pass
 * through both on a round trip.
 */
package com.ixsadex.apollo.pipeline.index;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.index.api.IndexStageConfigReadWriteStore;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.security.crypto.StringEncryptor;
import com.ixsadex.apollo.store.DecryptingJacksonItemReader;
import com.ixsadex.apollo.store.EncryptingJacksonItemWriter;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class IndexStageConfigStore
  extends ItemStore<StageConfig>
  implements IndexStageConfigReadWriteStore {

  /**
   * Root znode for stage configs. Changing it points the store at different stored data.
   */
  public static final String ZK_PATH = "/index-stages";

  /**
   * Every dependency is injected. The reader and writer are built once here and handed to
   * ItemStore.
   */
  @Inject
  public IndexStageConfigStore(CuratorComponent curator,
                               MetricRegistry metricRegistry,
                               ObjectMapper mapper,
                               StringEncryptor encryptor,
                               StringDecryptor decryptor) {
    super(curator,
      metricRegistry,
      ZK_PATH,
      DecryptingJacksonItemReader.newDecryptingJacksonReader(mapper, StageConfig.class, decryptor),
      EncryptingJacksonItemWriter.newEncryptingJacksonWriter(mapper, StageConfig.class, encryptor));
  }
}
