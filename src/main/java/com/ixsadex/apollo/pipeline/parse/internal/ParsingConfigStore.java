/*
 * Stores parser configurations under the store path "/parsers" by giving the generic item store a
 * Jackson reader and writer for ParserConfig. The reader is built with the injected string
 * decryptor and the writer with the injected string encryptor, so each load and save of an item
 * goes through them.
 */
package com.ixsadex.apollo.pipeline.parse.internal;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.security.crypto.StringEncryptor;
import com.ixsadex.apollo.store.DecryptingJacksonItemReader;
import com.ixsadex.apollo.store.EncryptingJacksonItemWriter;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A store for parser configurations
 */
public class ParsingConfigStore extends ItemStore<ParserConfig> {
  private static final String STORE_PATH = "/parsers";
  private static final Logger LOG = LoggerFactory.getLogger(ParsingConfigStore.class);

  /**
   * The constructor is package-private, so instances are expected to come from injection rather
   * than from callers outside this package.
   */
  @Inject
  ParsingConfigStore(CuratorComponent curatorComponent, MetricRegistry metricRegistry, ObjectMapper objectMapper,
                     StringDecryptor stringDecryptor, StringEncryptor stringEncryptor) {
    // The reader and writer share one ObjectMapper and the same target class, so an item written
    // through this store can be read back through it.
    super(curatorComponent, metricRegistry, STORE_PATH,
      DecryptingJacksonItemReader.newDecryptingJacksonReader(objectMapper, ParserConfig.class, stringDecryptor),
      EncryptingJacksonItemWriter.newEncryptingJacksonWriter(objectMapper, ParserConfig.class, stringEncryptor));
  }

}
