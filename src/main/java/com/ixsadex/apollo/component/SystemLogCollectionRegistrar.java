/*
 * Hands the base registrar one collection to create: "system_logs", of type LOGS, with the
 * configuration names "com.ixsadex.apollo.solr.log" and that name followed by ".system_logs".
 */
package com.ixsadex.apollo.component;

import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.Collection;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Collections;

import javax.inject.Inject;

/**
 * bootstrap the system_logs collection that the services' log events go to and that the weekly
 * "delete-old-system-logs" task cleans
 */
@Singleton
@AutoBindSingleton
public class SystemLogCollectionRegistrar extends AbstractCollectionRegistrar {

    /**
     * Also the suffix of the second configuration name, so changing it changes both.
     */
    public static final String COLLECTION_NAME = "system_logs";

    @Inject
    public SystemLogCollectionRegistrar(CollectionManager collectionManager, InterProcessLockFactory lockFactory) {
        // Unlike the history registrar, the name here is fixed and not read from configuration.
        super(collectionManager, lockFactory, Collections.singletonList(new CollectionToCreate(COLLECTION_NAME,
                Collection.CollectionType.LOGS,
                "com.ixsadex.apollo.solr.log",
                "com.ixsadex.apollo.solr.log." + COLLECTION_NAME, Collections.emptyList(), false, () -> true)));
    }
}
