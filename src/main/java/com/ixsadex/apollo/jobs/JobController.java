/*
 * Job operations offered to callers: look up, list, start, abort and authorization check. Each
 * operation is scoped by an authorization context.
 */
package com.ixsadex.apollo.jobs;

import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.security.AuthorizationContext;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public interface JobController {
    Optional<JobStatus> getJob(FusionResource jobResource, AuthorizationContext authorizationContext) throws JobControllerException;

    Stream<JobStatus> listJobs(AuthorizationContext authorizationContext);

    /**
     * The filter holds backend type names; DefaultJobController treats null or empty as all of
     * them.
     */
    Stream<JobStatus> listJobs(AuthorizationContext authorizationContext, List<String> filter);

    void startJob(FusionResource jobResource, AuthorizationContext authorizationContext) throws JobControllerException;

    void abortJob(FusionResource jobResource, AuthorizationContext authorizationContext) throws JobControllerException;

    boolean isAuthorized(FusionResource jobResource, AuthorizationContext authorizationContext) throws JobControllerException;

}
