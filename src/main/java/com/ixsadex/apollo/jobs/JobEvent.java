/*
 * Immutable pairing of a job resource and a state. DefaultJobController posts one to JobEventBus
 * when a started job ends or fails to start.
 */
package com.ixsadex.apollo.jobs;

import com.ixsadex.apollo.names.FusionResource;

public class JobEvent {
    protected final FusionResource resource;
    final JobState state;

    /**
     * Package-private, so only this package creates events.
     */
    JobEvent(FusionResource resource, JobState state) {
        this.resource = resource;
        this.state = state;
    }

    public FusionResource getResource() {
        return resource;
    }

    public JobState getState() {
        return state;
    }
}
