/*
 * A singleton store of MasterConfig items kept under the ZooKeeper path /spark-masters through the
 * Curator client. Items are read and written as JSON with the injected ObjectMapper, while storage
 * and metrics behaviour come from EphemeralItemStore.
 */
package com.ixsadex.spark.master;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.models.MasterConfig;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.EphemeralItemStore;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MasterStore extends EphemeralItemStore<MasterConfig> {
  
  /**
   * This root path is shared by every instance of the store.
   */
  public static final String STORE_PATH = "/spark-masters";
  
  @Inject
  public MasterStore(ObjectMapper objectMapper, MetricRegistry metricRegistry, CuratorComponent curatorComponent) {
    super(
        curatorComponent.get(), metricRegistry, STORE_PATH,
        ItemReaders.newJacksonReader(objectMapper, MasterConfig.class),
        ItemWriters.newJacksonWriter(objectMapper, MasterConfig.class)
    );
  }
}
