/*
 * Persists AggregationType definitions as items under the "/aggregations" root of the inherited
 * ItemStore, converting them to and from JSON with the injected Jackson ObjectMapper. Guice and
 * Governator bind it as one shared instance, so every injection point works on the same store, and
 * init, run through the WhenReady hook, resets the inherited curatorFramework from the component.
 */
package com.ixsadex.apollo.service.aggregation;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.store.ItemStoreException;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;
import com.netflix.governator.annotations.AutoBindSingleton;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
@Singleton
public class AggregationStore extends ItemStore<AggregationType> {

  private static final Logger LOG = LoggerFactory.getLogger(AggregationStore.class);

  @Inject
  public AggregationStore(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper) {
    // Reader and writer are built from the same mapper and class, so items are written and read
    // back with one JSON mapping.
    super(curator, metricRegistry, "/aggregations", ItemReaders.newJacksonReader(mapper, AggregationType.class), ItemWriters.newJacksonWriter(mapper, AggregationType.class));
  }

  @WhenReady
  public void init(CuratorComponent curator) {
    curatorFramework = curator.get();
  }


  private void register(AggregationType aggregationType) {
    ItemReadStore.ItemAndVersion<AggregationType> item = getItem(aggregationType.id);
    if (item.isPresent())
      return;

    try {
      putItem(aggregationType.id, aggregationType);
    } catch (ItemStoreException ise) {
      LOG.warn("Failed to register '"+aggregationType.id+"'", ise);
    }
  }



  /**
   * Function name string for sessionization; it matches the name SessionizeBuilder declares.
   */
  public static final String SESSIONIZE = "sessionize";
}
