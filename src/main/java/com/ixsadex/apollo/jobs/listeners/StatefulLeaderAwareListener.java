package com.ixsadex.apollo.jobs.listeners;

import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.resources.JobResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.service.stateful.StatefulJobStoreFactory;
import com.ixsadex.apollo.store.ItemStore;

import java.io.IOException;
import java.util.List;

import org.apache.curator.x.discovery.ServiceInstance;

/**
 * Maintains the job store based on leadership and, on becoming leader, sets a redirect to this instance's jobs URI.
 */
public class StatefulLeaderAwareListener extends LeaderAwareListener {

    private final ServiceInstanceFactory serviceInstanceFactory;
    /**
     * Set only in init, and null until the URI lookup succeeds.
     */
    private String jobStorePayload;
    private ItemStore<String> jobStore;

    public StatefulLeaderAwareListener(CuratorComponent curator, ServiceInstanceFactory factory, List<JobConfigListener> listeners) {
        super(curator, listeners);
        this.serviceInstanceFactory = factory;
    }

    public void init(CuratorComponent curator, StatefulJobStoreFactory factory) throws Exception {
        // Created before anything else because isLeader writes through jobStore.
        jobStore = factory.createJobStore("jobs");

        // construct the location of the jobs resource for _redirect purposes, before init(curator)
        // can make this instance leader, as isLeader writes it
        try {
            ServiceInstance<ResourceDescriptor> descriptor = serviceInstanceFactory.create(JobResource.class);
            jobStorePayload = descriptor.buildUriSpec();
        } catch (Exception e) {
            // Any failure while building the URI aborts init as an unchecked exception, keeping
            // the cause.
            throw new RuntimeException("Could not determine this " + JobResource.class.getSimpleName() + " URI", e);
        }

        init(curator);
    }

    @Override
    public void close() throws IOException {
        super.close();
    }

    /**
     * Superclass leadership handling runs first. Then each new leader overwrites the single
     * "_redirect" entry with its own jobs URI.
     */
    @Override
    public void isLeader() {
        super.isLeader();

        // point _redirect at this instance, now the leader
        jobStore.putItem("_redirect", jobStorePayload);
    }

}
