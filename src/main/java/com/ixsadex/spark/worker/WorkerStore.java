/*
 * Guice singleton store of WorkerConfig items kept under "/spark-workers". It hands the base store
 * the Curator client from CuratorComponent, the metric registry, and a Jackson reader and writer
 * for WorkerConfig built from the injected ObjectMapper.
 */
package com.ixsadex.spark.worker;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.models.WorkerConfig;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.EphemeralItemStore;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class WorkerStore extends EphemeralItemStore<WorkerConfig> {

    public static final String STORE_PATH = "/spark-workers";

    @Inject
    public WorkerStore(final ObjectMapper mapper, final MetricRegistry metricRegistry, final CuratorComponent curator) {
        super(curator.get(), metricRegistry, STORE_PATH, ItemReaders.newJacksonReader(mapper, WorkerConfig.class),
              ItemWriters.newJacksonWriter(mapper, WorkerConfig.class));
    }

}
