/*
 * Stores query stage configurations as items under the ZooKeeper path ZK_PATH, reached through the
 * Curator component. Each StageConfig is read by a Jackson reader that decrypts and written by a
 * Jackson writer that encrypts. Both are built from the injected ObjectMapper and crypto pair, and
 * callers use the store through the read/write store interface.
 */
package com.ixsadex.apollo.pipeline.query;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.query.api.QueryStageConfigReadWriteStore;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.security.crypto.StringEncryptor;
import com.ixsadex.apollo.store.DecryptingJacksonItemReader;
import com.ixsadex.apollo.store.EncryptingJacksonItemWriter;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class QueryStageConfigItemStore extends ItemStore<StageConfig> implements QueryStageConfigReadWriteStore {
    public static final String ZK_PATH = "/query-stages";

    /**
     * Constructor injection supplies the mapper, encryptor and decryptor that the reader and
     * writer below share.
     */
    @Inject
    public QueryStageConfigItemStore(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper, StringEncryptor encryptor, StringDecryptor decryptor) {
        super(curator, metricRegistry, ZK_PATH,
                DecryptingJacksonItemReader.newDecryptingJacksonReader(mapper, StageConfig.class, decryptor),
                EncryptingJacksonItemWriter.newEncryptingJacksonWriter(mapper, StageConfig.class, encryptor)
        );
    }
}
