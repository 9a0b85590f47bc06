/*
 * Stores SparkJobConfig items under the "/sparkJobs" path through ItemStore, backed by the Curator
 * connection and reporting to the metric registry. Each config is written to and read from JSON
 * with the injected Jackson mapper.
 */
package com.ixsadex.spark.job;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.spark.SparkJobConfig;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;
import com.netflix.governator.annotations.AutoBindSingleton;

import javax.inject.Inject;

/**
 * A facility to store Spark job config.
 */
@AutoBindSingleton
@Singleton
public class SparkConfigStore extends ItemStore<SparkJobConfig> {

    @Inject
    public SparkConfigStore(final CuratorComponent curator, final MetricRegistry metricRegistry,
                            final ObjectMapper mapper) {
        // The reader and writer use the same mapper, so a stored config reads back with the same
        // Jackson settings.
        super(curator, metricRegistry, "/sparkJobs",
                ItemReaders.newJacksonReader(mapper, SparkJobConfig.class),
                ItemWriters.newJacksonWriter(mapper, SparkJobConfig.class));
    }
}
