/*
 * Hands the base registrar one collection to create, of type HISTORY, named by the
 * "com.ixsadex.apollo.history.collection" property with "system_history" as default, the same
 * lookup that SolrHistoryStore uses.
 */
package com.ixsadex.apollo.component;

import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.Collection;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Collections;

import javax.inject.Inject;

/**
 * bootstrap the system_history collection that {@link SolrHistoryStore} keeps the services' history
 * events in
 */
@Singleton
@AutoBindSingleton
public class SystemHistoryCollectionRegistrar extends AbstractCollectionRegistrar {

    @Inject
    public SystemHistoryCollectionRegistrar(CollectionManager collectionManager, InterProcessLockFactory lockFactory,
                                            ConfigurationComponent config) {
        // The name is read once at construction, so a later change of the property does not rename
        // the collection this registrar creates.
        super(collectionManager, lockFactory, Collections.singletonList(new CollectionToCreate(
                config.getString("com.ixsadex.apollo.history.collection", "system_history"),
                Collection.CollectionType.HISTORY,
                "com.ixsadex.apollo.history",
                "com.ixsadex.apollo.history.solr", Collections.emptyList(), false, () -> true)));
    }
}
