/*
 * The StatefulJobStore bound in the service module; it only adds an injectable constructor that
 * hands the factory to DefaultStatefulJobStore.
 */
package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.service.stateful.DefaultStatefulJobStore;
import com.ixsadex.apollo.service.stateful.StatefulJobStoreFactory;

import javax.inject.Inject;

public class StatefulJobResourceStore extends DefaultStatefulJobStore {

    @Inject
    public StatefulJobResourceStore(StatefulJobStoreFactory jobStoreFactory) {
        super(jobStoreFactory);
    }
}
