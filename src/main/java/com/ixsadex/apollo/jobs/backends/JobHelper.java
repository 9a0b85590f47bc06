package com.ixsadex.apollo.jobs.backends;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.ixsadex.apollo.client.ClientResourceFactory;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.ClientFactory;
import com.ixsadex.apollo.jobs.JobBackendException;
import com.ixsadex.apollo.jobs.JobState;
import com.ixsadex.apollo.jobs.JobStatus;
import com.ixsadex.apollo.security.AuthorizationContext;

import java.util.Random;
import java.util.function.Predicate;

import javax.ws.rs.core.Response;

/**
 * Helper class used to reduce boilerplate code
 */
public class JobHelper {

    private static final Random random = new Random();
    static final Integer INITIAL_DELAY = 50;
    static final Integer MAX_DELAY = 1000;
    /**
     * Call the status of a job until it reaches a given state and then return that status.
     *
     * Methods to abort or start a job must poll to know when the job has reached the state we asked it to be in. Since it is
     * impossible to know when a job will reach a certain state, there is always a sleep - this method encapsulates that polling
     * logic
     *
     * @param statusSupplier Supplier that calls a backend/resource client to get the status of the given job.
     * @param timeout        Max time to wait for the job to reach one of the acceptable states
     * @param statePredicate Predicate on the state of the status to determine if we should stop checking and return
     * @return Status of the job when it has reached one of the acceptable states
     * @throws JobBackendException If the job times out or some other error happens during checking status
     */
    static JobStatus waitForState(JobStatusSupplier statusSupplier, int timeout, Predicate<JobState> statePredicate)
        throws JobBackendException {
        // A zero or negative timeout is rejected with IllegalArgumentException before the first
        // status call.
        Preconditions.checkArgument(timeout > 0, "Timeout should be positive");

        // The clock starts before the first status call, so that call's latency counts against the
        // timeout.
        long start = System.currentTimeMillis();
        int sleep = INITIAL_DELAY;
        JobStatus status = statusSupplier.get();

        // The predicate is tested at the top of each pass, so the total wait can overrun the
        // timeout by up to one sleep plus one status call.
        while (System.currentTimeMillis() - start < timeout) {
            if (statePredicate.test(status.getState())){
                return status;
            }

            try {
                Thread.sleep(sleep);
                // Backoff roughly triples with jitter and is capped near MAX_DELAY. For example 50
                // becomes 150..199, then about 450..796, then 1000 plus up to a tenth of the
                // previous sleep. nextInt needs sleep / 10 > 0, so INITIAL_DELAY must stay at 10
                // or more.
                sleep = Math.min(MAX_DELAY + random.nextInt(sleep / 10), sleep * 3 + random.nextInt(sleep));
            } catch (InterruptedException e) {
                //Restore the interruption
                Thread.currentThread().interrupt();
                // The interrupt flag is restored before throwing, so callers further up still see
                // the interruption.
                String message = "We were interrupted while waiting for job " + status.getJobResource().getSimpleName() +
                                  " to change states";
                throw new JobBackendException(message, e, status.getJobResource().getSimpleName());
            }

            status = statusSupplier.get();
        }

        if (statePredicate.test(status.getState())) {
            return status;
        }

        // Unlike the interruption path, the timeout exception carries the resource id rather than
        // the simple name.
        throw new JobBackendException.JobTimeoutException("We timed out waiting for job " +
                                                          status.getJobResource().getSimpleName(),
                                                          status.getJobResource().getId());
    }

    /**
     * Factory for creating a {@link JobBackendCall}
     */
    public static <R> JobBackendCall<R> backendCallFactory(ClientFactory clientFactory, Class<R> clazz,
                                                           AuthorizationContext authorizationContext) {
        // A resource client is looked up on every call, not once per factory. When none is present
        // the call fails with JobServiceNotAvailableException.
        return new JobBackendCall<R>() {
            @Override
            public <T> T call(ClientCallable<R, T> clientCall) throws JobBackendException, RESTError {

                Optional<R> maybeResource = clientFactory.getResourceClient(clazz, authorizationContext);

                if (maybeResource.isPresent()) {
                    R resource = maybeResource.get();
                    try {
                        return clientCall.apply(resource);
                    } catch (ClientResourceFactory.ServiceNotAvailableException e) {
                        throw new JobBackendException.JobServiceNotAvailableException(e.getMessage());
                    } catch (RESTError e) {
                        // Only 401 is translated here. Every other RESTError is rethrown unchanged
                        // so each backend can map statuses such as 404 itself.
                        if (e.getHttpStatus() == Response.Status.UNAUTHORIZED.getStatusCode()) {
                            throw new JobBackendException.JobPermissionException();
                        }
                        throw e;
                    }
                }
                // Not able to find the resource client
                throw new JobBackendException.JobServiceNotAvailableException("Connector job service is not available");
            }
        };
    }


    /**
     * Runs one request against a resource client of type R and converts service and permission
     * failures into JobBackendException.
     */
    interface JobBackendCall<R> {
        <T> T call(ClientCallable<R, T> clientCall) throws JobBackendException, RESTError;
    }

    @FunctionalInterface
    interface ClientCallable<R, T> {
        /**
         * May throw RESTError; JobBackendCall.call maps 401 to a permission error and rethrows the
         * rest.
         */
        T apply(R resource) throws RESTError;
    }

    @FunctionalInterface
    interface JobStatusSupplier {
        /**
         * Called repeatedly by waitForState, so each call should fetch a fresh status.
         */
        JobStatus get() throws JobBackendException;
    }
}
