/*
 * Item store for ParserConfig entries kept under the /parsers path through Curator, so parser
 * configurations are held in ZooKeeper. Reads go through a decrypting Jackson reader and writes
 * through an encrypting Jackson writer, and both use the injected ObjectMapper. Stored configs
 * therefore pass through the encryptor on save and the decryptor on load. The base ItemStore also
 * receives the metric registry.
 */
package com.ixsadex.fusion.connector.plugin.ext.parsing.server;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.security.crypto.StringEncryptor;
import com.ixsadex.apollo.store.DecryptingJacksonItemReader;
import com.ixsadex.apollo.store.EncryptingJacksonItemWriter;

import javax.inject.Inject;

import org.apache.curator.framework.CuratorFramework;

public class ConnectorsParsingStore extends ItemStore<ParserConfig> {

    /**
     * All parser configs share this single path, which the base store is given as its location.
     */
    private static final String STORE_PATH = "/parsers";

    @Inject
    public ConnectorsParsingStore(final CuratorFramework curatorFramework,
                                  final MetricRegistry metricRegistry,
                                  final ObjectMapper objectMapper,
                                  final StringDecryptor stringDecryptor,
                                  final StringEncryptor stringEncryptor) {
        super(
                curatorFramework,
                metricRegistry,
                STORE_PATH,
                DecryptingJacksonItemReader.newDecryptingJacksonReader(objectMapper, ParserConfig.class, stringDecryptor),
                EncryptingJacksonItemWriter.newEncryptingJacksonWriter(objectMapper, ParserConfig.class, stringEncryptor)
        );

    }
}
