/*
 * Caches the FusionApp items stored under the /apps ZooKeeper path, using the ItemCache base with
 * the shared CuratorComponent, the metric registry and a Jackson reader that decodes each node
 * into a FusionApp.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.FusionApp;
import com.ixsadex.apollo.store.ItemReaders;
import com.netflix.governator.annotations.AutoBindSingleton;

import javax.inject.Inject;

@AutoBindSingleton
@Singleton
public class FusionAppCache extends ItemCache<FusionApp>
{
    public final static String ZK_PATH = "/apps";

    @Inject
    public FusionAppCache(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper)
    {
        super(curator, metricRegistry, ZK_PATH, ItemReaders.newJacksonReader(mapper, FusionApp.class));
    }
}
