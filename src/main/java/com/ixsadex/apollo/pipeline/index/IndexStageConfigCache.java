/*
 * Caches stage configurations under the "/index-stages" path. Each entry is read as Jackson JSON
 * into a StageConfig with decryption, and the curator and metric registry go to ItemCache. Unlike
 * the pipeline definition cache, it has no store fallback.
 */
package com.ixsadex.apollo.pipeline.index;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemCache;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.store.ItemReaders;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.codehaus.jackson.map.ObjectMapper;

@Singleton
public class IndexStageConfigCache extends ItemCache<StageConfig> {

  @Inject
  public IndexStageConfigCache(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper, StringDecryptor decryptor) {
    super(curator, metricRegistry, "/index-stages", ItemReaders.newDecryptingJacksonReader(mapper, StageConfig.class, decryptor));
  }

}
