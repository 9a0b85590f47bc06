/*
 * Hands the base registrar one collection to create: "system_monitor", of type METRICS, with the
 * configuration names "com.ixsadex.apollo.metrics" and that name followed by ".system_monitor".
 */
package com.ixsadex.apollo.component;

import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.Collection;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Collections;

import javax.inject.Inject;

/**
 * bootstrap the system_monitor collection that holds the services' monitoring documents and that
 * the weekly "delete-old-system-monitor" task cleans
 */
@Singleton
@AutoBindSingleton
public class SystemMonitorCollectionRegistrar extends AbstractCollectionRegistrar {

    /**
     * Also the suffix of "com.ixsadex.apollo.metrics.system_monitor", which follows any change to
     * it.
     */
    public static final String COLLECTION_NAME = "system_monitor";

    @Inject
    public SystemMonitorCollectionRegistrar(CollectionManager collectionManager, InterProcessLockFactory lockFactory) {
        // Takes no configuration: the name and type are fixed here.
        super(collectionManager, lockFactory, Collections.singletonList(new CollectionToCreate(COLLECTION_NAME,
                Collection.CollectionType.METRICS,
                "com.ixsadex.apollo.metrics",
                "com.ixsadex.apollo.metrics." + COLLECTION_NAME, Collections.emptyList(), false, () -> true)));
    }
}
