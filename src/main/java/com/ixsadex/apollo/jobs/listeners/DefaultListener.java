/*
 * Wires a scheduling listener and a chaining listener into one leader-aware, stateful listener
 * that is shared as a singleton. It hooks startup and shutdown into the container's lifecycle
 * annotations and leaves all real work to the parent class.
 */
package com.ixsadex.apollo.jobs.listeners;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.jobs.config.JobConfig;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ExecutorComponent;
import com.ixsadex.apollo.component.JobsConfiguration;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.service.stateful.StatefulJobStoreFactory;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.store.ItemReadWriteStore;

import java.io.IOException;
import java.util.Arrays;

import javax.annotation.PreDestroy;

/**
 * The default {@link JobConfigListener}s that execute in response to events and from state changes.
 */
@Singleton
public class DefaultListener extends StatefulLeaderAwareListener {

    /**
     * The injected dependencies are split: curator and the instance factory go to the parent, and
     * the rest go to the two child listeners.
     */
    @Inject
    public DefaultListener(CuratorComponent curator,
                           ClientComponent clients,
                           ServiceInstanceFactory factory,
                           ItemReadWriteStore<JobConfig> store,
                           ExecutorComponent executor,
                           LinkManager linkManager,
                           JobsConfiguration jobsConfiguration) {
        // The listener list is fixed here, with scheduling first and chaining second; both share
        // the same job config store.
        super(curator, factory, Arrays.asList(
            new SchedulingListener(clients, store, jobsConfiguration),
            new ChainingListener(clients, executor, store, linkManager)
        ));
    }

    @Override
    @WhenReady
    public void init(CuratorComponent curator, StatefulJobStoreFactory factory) throws Exception {
        // The parent creates the "jobs" store and computes this instance's redirect URI before
        // joining leadership, so isLeader finds both set.
        super.init(curator, factory);
    }

    @PreDestroy
    @Override
    public void close() throws IOException {
        // Shutdown is handed to the parent chain when the container destroys this singleton.
        super.close();
    }

}
