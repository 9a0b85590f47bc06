/*
 * Guice singleton store of FusionSqlConfig items kept under the "/sql" path. It hands the base
 * store the Curator client from CuratorComponent, the metric registry, and a Jackson reader and
 * writer for FusionSqlConfig built from the injected ObjectMapper.
 */
package com.ixsadex.spark.sql;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.FusionSqlConfig;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.EphemeralItemStore;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;

import javax.inject.Inject;

@Singleton
public class FusionSqlStore extends EphemeralItemStore<FusionSqlConfig> {

    public static final String STORE_PATH = "/sql";

    @Inject
    public FusionSqlStore(final ObjectMapper mapper, final MetricRegistry metricRegistry, final CuratorComponent curator) {
        // curator.get() is called once here, so the store keeps the client the component returns
        // at construction time.
        super(curator.get(), metricRegistry, STORE_PATH, ItemReaders.newJacksonReader(mapper, FusionSqlConfig.class),
                ItemWriters.newJacksonWriter(mapper, FusionSqlConfig.class));
    }

}
