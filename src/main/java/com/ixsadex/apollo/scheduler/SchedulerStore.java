/*
 * Stores Schedule items in ZooKeeper under "/schedules" through the ItemStore base. Each item is
 * written and read back as JSON with the injected mapper, and the store is bound as a single
 * instance.
 */
package com.ixsadex.apollo.scheduler;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.models.Schedule;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;
import com.netflix.governator.annotations.AutoBindSingleton;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The scheduler's schedules, kept as JSON under "/schedules" in ZooKeeper.
 */
@AutoBindSingleton
@Singleton
public class SchedulerStore extends ItemStore<Schedule> {

  /**
   * One mapper serves both reader and writer, so stored schedules read back with the same
   * settings.
   */
  @Inject
  public SchedulerStore(final CuratorComponent curator, final MetricRegistry metricRegistry, final ObjectMapper mapper) {
    super(curator, metricRegistry, "/schedules",
        ItemReaders.newJacksonReader(mapper, Schedule.class),
        ItemWriters.newJacksonWriter(mapper, Schedule.class));
  }
}
