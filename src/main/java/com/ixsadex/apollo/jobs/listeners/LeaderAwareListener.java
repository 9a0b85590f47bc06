/*
 * Forwards job config changes to a scheduling listener and a chaining listener only while this
 * node holds jobs leadership. The constructor builds both inner listeners, derives this node's id
 * from the JobResource service URI, and registers itself with the redirect dispatcher under "jobs"
 * as a leader-latch listener. isLeader starts the lifecycle-aware inner listeners before raising
 * the flag, and notLeader stops them before clearing it. The config callbacks check the flag
 * before fanning out.
 */
package com.ixsadex.apollo.jobs.listeners;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.common.models.jobs.config.JobConfig;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.ExecutorComponent;
import com.ixsadex.apollo.component.JobsConfiguration;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.resources.JobResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.service.stateful.RedirectDispatcherLeaders;
import com.ixsadex.apollo.store.ItemReadWriteStore;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.curator.framework.recipes.leader.LeaderLatchListener;
import org.apache.curator.x.discovery.ServiceInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class LeaderAwareListener implements JobConfigListener, LeaderLatchListener, JobConfigListener.CompositeListener {

    private static final Logger LOG = LoggerFactory.getLogger(LeaderAwareListener.class);
    private final List<JobConfigListener> listeners;
    /**
     * Gate for the config callbacks. It is false until leadership is granted, so a node that is
     * not the leader ignores config changes.
     */
    private final AtomicBoolean isLeader;

    @Inject
    public LeaderAwareListener(final ClientComponent clientComponent,
                               final ServiceInstanceFactory serviceInstanceFactory,
                               final ItemReadWriteStore<JobConfig> store,
                               final ExecutorComponent executorComponent,
                               final LinkManager linkManager,
                               final JobsConfiguration jobsConfiguration,
                               final RedirectDispatcherLeaders redirectDispatcherLeaders) throws Exception {

        // This list order is used in every fan-out: the scheduling listener is called before the
        // chaining listener.
        this.listeners = Arrays.asList(new SchedulingListener(clientComponent, store, jobsConfiguration), new ChainingListener(clientComponent, executorComponent, store, linkManager));

        this.isLeader = new AtomicBoolean(false);
        String id;
        try {
            ServiceInstance<ResourceDescriptor> instance = serviceInstanceFactory.create(JobResource.class);
            // The URI spec becomes this node's id in the leader redirection registration.
            id = instance.buildUriSpec();
        } catch (Exception e) {
            // Failing to build the URI aborts construction of this singleton.
            throw new RuntimeException("Could not determine this " + JobResource.class.getSimpleName() + " URI", e);
        }

        LOG.info("Registering redirect leader for " + getClass().getName() + " with id  " + id);

        redirectDispatcherLeaders.registerLeaderRedirection("jobs", id, this);
    }

    @Override
    public synchronized void created(JobConfig config) {
        if (isLeader.get()) {
            for (JobConfigListener listener : listeners) {
                listener.created(config);
            }
        }
    }

    @Override
    public synchronized void updated(JobConfig config) {
        if (isLeader.get()) {
            for (JobConfigListener listener : listeners) {
                listener.updated(config);
            }
        }
    }

    @Override
    public synchronized void deleted(String jobResource) {
        if (isLeader.get()) {
            for (JobConfigListener listener : listeners) {
                listener.deleted(jobResource);
            }
        }
    }

    @Override
    public synchronized void isLeader() {
        LOG.info("I am the leader, starting " + LeaderAwareListener.class.getName());
        for (JobConfigListener listener : listeners) {
            if (listener instanceof LifecycleAware) {
                ((LifecycleAware)listener).start();
            }
        }
        // The flag is raised only after every inner start() has returned, so the first forwarded
        // callback finds a built scheduler.
        isLeader.set(true);
    }

    @Override
    public void notLeader() {
        LOG.info("I am not the leader anymore, shutting down " + LeaderAwareListener.class.getName());
        for (JobConfigListener listener : listeners) {
            if (listener instanceof LifecycleAware) {
                ((LifecycleAware)listener).stop();
            }
        }
        isLeader.set(false);

    }

    @Override
    public List<JobConfigListener> getEmbeddedListeners() {
        return listeners;
    }
}
