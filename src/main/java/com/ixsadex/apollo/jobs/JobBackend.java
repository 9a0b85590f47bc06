/*
 * Defines what a job system for one job type must provide: start, abort and status by job id, a
 * listing of its jobs, and an authorization check. The overloads without a timeout use the
 * 60-second default.
 */
package com.ixsadex.apollo.jobs;

import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.security.AuthorizationContext;

import java.util.Objects;
import java.util.stream.Stream;

public interface JobBackend {

    boolean isAuthorized(String jobId) throws JobBackendException;
    
    /**
     * Milliseconds; implicitly public static final as an interface field.
     */
    int DEFAULT_TIMEOUT_MS = 60_000;

    /**
     * Creates a backend bound to one authorization context; GuiceJobBackendFactory calls it on
     * every lookup.
     */
    @FunctionalInterface
    interface Factory<T extends JobBackend> {
        T create(AuthorizationContext authorizationContext);
    }

    JobStatus start(String jobId, int timeoutMs) throws JobBackendException;
    default JobStatus start(String jobId) throws JobBackendException {
        return start(jobId, DEFAULT_TIMEOUT_MS);
    }

    JobStatus abort(String jobId, int timeoutMs) throws JobBackendException;
    default JobStatus abort(String jobId) throws JobBackendException {
        return abort(jobId, DEFAULT_TIMEOUT_MS);
    }

    JobStatus status(String jobId) throws JobBackendException;

    Stream<FusionResource> listJobs() throws JobBackendException;

    /**
     * Maps each listed resource to its status lazily. Resources whose status read throws are
     * dropped silently, while an exception from listJobs itself reaches the caller.
     */
    default Stream<JobStatus> listJobStatuses() throws JobBackendException {
        return listJobs().map(resource -> {
            try {
                return status(resource.getId());
            } catch (JobBackendException e) {
                return null;
            }
        }).filter(Objects::nonNull);
    }
}
