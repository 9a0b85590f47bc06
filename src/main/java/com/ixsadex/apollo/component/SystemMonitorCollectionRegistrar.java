package com.ixsadex.apollo.component;

import com.ixsadex.apollo.common.models.Collection;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Collections;

import javax.inject.Inject;

/**
 * bootstrap the system_monitor collection, whose old entries SystemMonitorCleanupTaskRegistrar's weekly
 * task deletes
 */
@AutoBindSingleton
public class SystemMonitorCollectionRegistrar extends AbstractCollectionRegistrar {

  public static final String COLLECTION_NAME = "system_monitor";

  @Inject
  public SystemMonitorCollectionRegistrar(CollectionManager collectionManager, InterProcessLockFactory lockFactory) {
    super(collectionManager, lockFactory,
        Collections.singletonList(
            new CollectionToCreate(
                COLLECTION_NAME,
                Collection.CollectionType.METRICS,
                "com.ixsadex.apollo.solr.log",
                "com.ixsadex.apollo.solr.log.default",
                Collections.emptyList(),
                false,
                () -> true
            )
        )
    );
  }
}
