/*
 * Routes each job request to the backend picked by the resource's type name, and turns backend
 * exceptions into controller results or exceptions. startJob takes a striped lock for the job id,
 * reads the current state, calls the backend's start and records the result in the job history
 * manager. For jobs started from READY or a terminal state, it hands a poller to a cached thread
 * pool. The poller repeats status reads until a terminal state, writes each observed status to the
 * same history, and posts a JobEvent to the static event bus when it finishes.
 */
package com.ixsadex.apollo.jobs;

import com.google.common.util.concurrent.Striped;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.models.jobs.JobExecutionError;
import com.ixsadex.apollo.component.ExecutorComponent;
import com.ixsadex.apollo.component.JobsConfiguration;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.security.AuthorizationContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.core.Response;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DefaultJobController implements JobController {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultJobController.class);

    /**
     * Read once, when the class loads. The constructor parses it with Integer.parseInt, so a
     * non-numeric property makes construction throw NumberFormatException; the default gives 500
     * lock stripes.
     */
    public static final String JOB_LOCKS_NUMBER = System.getProperty("job.locks.number", "500");

    private final JobBackendFactory backendFactory;
    private final ExecutorService executorService;
    private final Random random;
    private final JobHistoryManager historyManager;
    /**
     * Locks are keyed by job id: the same id always maps to the same lock, but different ids can
     * share a stripe, so starting one job can make an unrelated start wait.
     */
    private final Striped<Lock> jobsLock;
    private final JobsConfiguration jobsConfiguration;

    @Inject
    DefaultJobController(JobBackendFactory backendFactory,
                         ExecutorComponent executorComponent,
                         JobHistoryManager historyManager,
                         JobsConfiguration jobsConfiguration) {
        this.backendFactory = backendFactory;
        // One cached pool shared by every poller task that startJob submits.
        executorService = executorComponent.getOrCreateCachedThreadPool("job-service-poller");
        random = new Random();
        this.historyManager = historyManager;
        this.jobsLock = Striped.lock(Integer.parseInt(JOB_LOCKS_NUMBER));
        this.jobsConfiguration = jobsConfiguration;
        // Called once per construction. Events with terminal states are logged at info and all
        // others at debug.
        JobEventBus.register(event -> {
            if (event.getState().isTerminal()) {
                LOG.info("Job {} ended in {} state", event.getResource(), event.getState());
            } else {
                LOG.debug("Got event: job {} ended in {} state", event.getResource(), event.getState());
            }
        });
    }

    /**
     * The backend comes from the type name of the resource, not its id. With
     * GuiceJobBackendFactory an unknown type throws IllegalArgumentException instead of returning
     * null.
     */
    private JobBackend getBackend(FusionResource jobResource, AuthorizationContext authorizationContext) {
        return backendFactory.getBackendForName(jobResource.getType().getName(), authorizationContext);
    }

    @Override
    public Optional<JobStatus> getJob(FusionResource jobResource, AuthorizationContext authorizationContext)
            throws JobControllerException {
        // The backend lookup sits outside the try, so its exceptions reach the caller unwrapped.
        final JobBackend backend = getBackend(jobResource, authorizationContext);
        try {
            return Optional.of(backend.status(jobResource.getId()));
        } catch (JobBackendException.JobNotFoundException e) {
            return Optional.empty();
        } catch (JobBackendException.JobPermissionException jpe) {
            throw new JobControllerException.NotAuthorizedException(jpe.getJobId().orElse("unknown"));
        } catch (JobBackendException jbe) {
            throw new RuntimeException("Error while getting Job status on backend", jbe);
        }
    }

    @Override
    public Stream<JobStatus> listJobs(AuthorizationContext authorizationContext) {
        // Passing every registered name gives the same result as an empty filter.
        return listJobs(authorizationContext, backendFactory.getNames());
    }

    @Override
    public Stream<JobStatus> listJobs(AuthorizationContext authorizationContext, List<String> filter) {
        // A null or empty filter means every backend. Names in the filter that are not registered
        // are ignored, because the iteration runs over registered names. Example: registered [a,
        // b] with filter [b, c] lists only b.
        List<String> filterIn = (CollectionUtils.isEmpty(filter)) ? backendFactory.getNames() : filter;
        return backendFactory
                .getNames().stream()
                .filter(name -> filterIn.contains(name))
                .flatMap(name -> {
                    // The stream is lazy, so backends are created and listed only when the caller
                    // consumes it. A backend whose listing throws JobBackendException adds no jobs
                    // instead of failing the whole list.
                    try {
                        JobBackend backend = backendFactory.getBackendForName(name, authorizationContext);
                        return backend.listJobStatuses();
                    } catch (JobBackendException e) {
                        return Stream.empty();
                    }
                });
    }

    /**
     * Repeats status reads until a recorded status is terminal and returns it. Returns a
     * synthesized FAILED status when reads keep failing, and null if the thread is interrupted.
     */
    private JobStatus waitForCompletion(FusionResource jobResource, String runId, AuthorizationContext authorizationContext) {
        JobBackend backend = backendFactory.getBackendForName(jobResource.getType().getName(), authorizationContext);

        // Counts consecutive failed status reads; any successful read resets it.
        int numberOfErrors = 0;

        /* When the error running a Job can't be obtained from the job controller, we fall back to obtaining
           the error from in-memory job history manager.
         */
        int numberOfFailuresToGetInMemoryJobStatus = 0;

        // The last status written to history. Non-null means the job has been observed at least
        // once in this loop.
        JobStatus previous = null;
        while (true) {
            JobStatus status = null;
            try {
                status = backend.status(jobResource.getId());
                numberOfErrors = 0;
            } catch (JobBackendException e) {
                LOG.error(String.format("Exception while waiting for job completion: %s", jobResource.getId()), e);
            }

            // A failed read counts toward the threshold. Example with threshold 3: the fourth
            // consecutive failure makes the count 4 > 3, so a FAILED status with failureDetails
            // and the previous extra is recorded and returned.
            if (status == null) {
                numberOfErrors++;
                if (numberOfErrors > jobsConfiguration.waitForCompletionErrorThreshold) {
                    status = new JobStatus(jobResource, runId, JobState.FAILED);;
                    status.addExtra("failureDetails", "Cannot obtain status from the job backend in " + jobsConfiguration.waitForCompletionErrorThreshold + " attempts");
                    addLastJobInfo(previous, status);

                    historyManager.updateJobRunHistory(status);

                    return status;
                }
            } else {
                /*
                 A READY status after the job has already been observed running is treated as a failed end.
                 */
                if ((previous != null) && JobState.READY.equals(status.getState())) {
                    LOG.warn("Job {} is unexpectedly returned READY status while executing, assuming failed end.", jobResource.getId());
                    // The replacement takes the run id passed in by startJob, not the one the
                    // backend reported. It still falls through to the system-history check and the
                    // history update below.
                    status = new JobStatus(jobResource, runId, JobState.FAILED);
                    status.addExtra("failureDetails", "Internal error: Job history for this Datasource was not found.");

                    addLastJobInfo(previous, status);
                }

                /**
                 * A status coming from the system job history after a previous status was observed is retried
                 * until the error threshold is exceeded, then the job is marked as failed.
                 */
                if (previous != null && extraSourceExist(status, "system_job_history")) {
                    // The counter is logged before it is incremented, so RetryCount shows earlier
                    // retries. RetriesExceeded uses >= and so turns true one attempt before the
                    // failure actually fires.
                    LOG.warn("Job controller for job ID {} returned an unexpected " +
                            "status {} while waiting for job to finish. RetryCount={}. RetriesExceeded={}.",
                            jobResource.getId(),
                            status,
                            numberOfFailuresToGetInMemoryJobStatus,
                            numberOfFailuresToGetInMemoryJobStatus >= jobsConfiguration.waitForCompletionErrorThreshold);

                    // While the counter is between 1 and the threshold, the history is not updated
                    // and previous is not advanced, so the loop only sleeps and reads again.
                    // Example with threshold 3: reads 1 to 3 are skipped. On read 4 the count is 4
                    // > 3, the status becomes FAILED, and the reset lets the history update and
                    // terminal check below run.
                    numberOfFailuresToGetInMemoryJobStatus++;

                    if (numberOfFailuresToGetInMemoryJobStatus > jobsConfiguration.waitForCompletionErrorThreshold) {
                        status = new JobStatus(jobResource, runId, JobState.FAILED);
                        status.addExtra("failureDetails", "Internal error: Job history for this Datasource was not found.");

                        addLastJobInfo(previous, status);

                        /**
                         * Resetting the retryCount so, it could fall through the main logic which updates the status
                         * of job history.
                         */
                        numberOfFailuresToGetInMemoryJobStatus = 0;
                    }
                } else {
                    // Any other status clears the counter, so only consecutive system-history
                    // reads lead to the forced failure.
                    numberOfFailuresToGetInMemoryJobStatus = 0;
                }

                /**
                 * Updating the job history only when no retry is pending.
                 */
                if (numberOfFailuresToGetInMemoryJobStatus <= 0) {
                    // previous moves only when a status is recorded, so skipped system-history
                    // reads never become the lastJobStatus.
                    historyManager.updateJobRunHistory(status);
                    previous = status;
                }

                // A terminal status returns only after it has been written to history;
                // completionDetails is added after that write.
                if (status.getState().isTerminal() && numberOfFailuresToGetInMemoryJobStatus <= 0) {
                    status.addExtra("completionDetails", "Job finished in " + status.getState() + " terminal state.");
                    return status;
                }
            }


            try {
                // Sleep for a while before returning back to the loop and attempt to get status again.
                Thread.sleep(jobsConfiguration.waitForCompletionDelayMs + random.nextInt(50));
            } catch (InterruptedException e) {
                // Restores the interrupt flag. Returning null makes the poller skip posting an
                // event.
                Thread.currentThread().interrupt();
                LOG.warn("Got interrupted while waiting for job {}", jobResource);
                return null;
            }
        }
    }

    /**
     * Copies the previous status's whole extra map under lastJobStatus. A null previous adds
     * nothing.
     */
    private void addLastJobInfo(JobStatus lastJobStatus, JobStatus currentJobStatus) {
        if (lastJobStatus != null) {
            currentJobStatus.addExtra("lastJobStatus", lastJobStatus.getExtra());
        }
    }

    /**
     * The extra field of a JobStatus called `source` which helps us to distinguish system job history from user job
     * history.
     *
     * @param jobStatus Job Status identified by the source parameter
     * @param info The Job History for the status.
     * @return true if the source is set to given info, false otherwise.
     */
    private boolean extraSourceExist(JobStatus jobStatus, String info) {
        // A null extra map or a missing source gives false, and the comparison uses equals, so
        // only an equal value matches.
        Map<String, Object> extra = jobStatus.getExtra();

        if (extra != null && extra.get("source") != null && extra.get("source").equals(info)) {
            return true;
        }

        return false;
    }

    @Override
    public void startJob(FusionResource jobResource, AuthorizationContext authorizationContext) throws JobControllerException {
        // Public starts begin with retry count 0.
        startJob(jobResource, authorizationContext, 0);
    }

    private void startJob(FusionResource jobResource, AuthorizationContext authorizationContext, int retryCount) throws JobControllerException {
        LOG.info("Starting job: [{}], retry: [{}]", jobResource.getId(), retryCount);

        // Each failed 10-second tryLock recurses with the count plus one, and the start is refused
        // once the count reaches the maximum. Example with a maximum of 3: calls at 0, 1 and 2
        // each wait up to 10 s, then the call at 3 throws, about 30 s in all. A maximum of 0 or
        // less throws at once.
        if (retryCount >= jobsConfiguration.startJobMaxRetryNumber) {
           throw new JobControllerException(String.format("Cannot start a job for resource: [%s] after [%s] retries",
                   jobResource.getSimpleName(), retryCount), jobResource.getSimpleName());
        }
        // The user id is used only in log messages here.
        String userId = authorizationContext.getSubject().getUserId();
        LOG.debug("Request to start job {} by user {}", jobResource.getId(), userId);
        JobBackend backend = getBackend(jobResource, authorizationContext);
        // Applies only to factories that return null; GuiceJobBackendFactory throws instead.
        if (backend == null) {
            throw new JobControllerException.JobStateException(
              "Cannot find a job backend for jobResource " + jobResource.getSimpleName(),
              jobResource.getSimpleName()
            );
        }

        // The lock is taken before the state check, so two starts of the same id cannot both see
        // READY and both start the job. A failed tryLock holds nothing, so the recursive retry
        // does not nest locks.
        final Lock lock = jobsLock.get(jobResource.getId());
        try {
            if (!lock.tryLock(10, TimeUnit.SECONDS)) {
                retryCount++;
                startJob(jobResource, authorizationContext, retryCount);
                return;
            }
        } catch (InterruptedException e) {
            // An interrupt while waiting restores the interrupt flag and fails the start.
            Thread.currentThread().interrupt();
            throw new JobControllerException(String.format("Interrupted while waiting to start a job for resource: [%s]",
                    jobResource.getSimpleName()), jobResource.getSimpleName());
        }

        // The finally block releases the lock on every path after it is acquired, including the
        // early returns and the thrown exceptions.
        try {
            JobStatus jobStatus;
            try {
                jobStatus = backend.status(jobResource.getId());
            } catch (JobBackendException.JobNotFoundException e) {
                LOG.error("Start job is requested for job {}, but no such job exists on a backend.", jobResource.getId());
                return;
            } catch (JobBackendException e) {
                throw new JobControllerException("Exception on a backend while attempting to start the job " + jobResource.getSimpleName(), jobResource.getSimpleName(), e);
            }

            JobState jobState = jobStatus.getState();
            boolean startWatcherThread = false;
            // PAUSED restarts without a poller, so no event is posted unless the start itself
            // returns a terminal state. READY and terminal states get a poller, RUNNING is
            // ignored, and any other state is rejected.
            if (jobState.equals(JobState.PAUSED)) {
                LOG.info("Re-starting paused job {} for user {}", jobResource.getId(), userId);
            } else if (jobState.equals(JobState.READY)) {
                LOG.info("Starting job {} for user {}", jobResource.getId(), userId);
                startWatcherThread = true;
            } else if (jobState.equals(JobState.RUNNING)) {
                LOG.warn("Job {} is already running, ignoring request to start it.", jobResource.getId());
                return;
            } else if (jobState.isTerminal()) {
                LOG.info("Starting job {} for user {} (previous state was {})", jobResource.getId(), userId, jobState.name());
                startWatcherThread = true;
            } else {
                throw new JobControllerException.JobStateException(
                        String.format("Attempt to start the job that is in %s state, rejected.", jobState),
                        jobResource.getSimpleName()
                );
            }

            // Now start the job for real
            try {
                // Taken before the backend call and passed in both time positions of the rebuilt
                // status, in place of any times the backend reported.
                long startTime = System.currentTimeMillis();
                JobStatus s = backend.start(jobResource.getId());
                JobStatus status = new JobStatus(
                        s.getJobResource(),
                        s.getRunId(),
                        startTime,
                        s.getState(),
                        startTime,
                        s.getError().orElse(null),
                        s.getExtra());

                if (JobState.READY.equals(status.getState())) {
                    LOG.warn("Backend attempted to start jobResourceId={} but it is still in ready status.", jobResource.getId());
                } else {
                    LOG.info("Backend started job jobResourceId={}. Job state={}", jobResource.getId(), status.getState());
                }

                // Written before the poller is submitted, so this entry comes before any status
                // the poller records.
                historyManager.updateJobRunHistory(status);

                // A start that already ended posts its event here and gets no poller.
                if (status.getState().isTerminal()) {
                    JobEventBus.post(new JobEvent(jobResource, status.getState()));
                } else {
                    if (startWatcherThread) {
                        // The task runs asynchronously and does not hold the job lock, which the
                        // finally block releases once submission returns.
                        executorService.submit(() -> {
                            // Here we continuously poll the underlying Job framework for updates.
                            JobStatus st = waitForCompletion(jobResource, status.getRunId(), authorizationContext);
                            if (st != null) {
                                JobEventBus.post(new JobEvent(jobResource, st.getState()));
                            }
                        });
                    }
                }
            } catch (JobBackendException e) {

                // send JobEvent signaling that Job failed
                JobEventBus.post(new JobEvent(jobResource, JobState.FAILED));
                // On failure the FAILED event is posted first, then the history is updated, then
                // the controller exception is thrown.
                String jobRunId = e.getJobRunId().orElse(null);

                // Uses the structured error that can be extracted from the exception if there is
                // one, or else a generic 500 error that wraps the exception. The stack traces are
                // pruned either way.
                JobExecutionError error = pruneStackTrace(JobExecutionError.extractJobExecutionError(jobResource, jobRunId, e)
                        .orElse(new JobExecutionError(jobResource, jobRunId, Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e.getMessage(), e)));
                // The run id recorded in history is the error's, which can differ from the
                // exception's.
                jobRunId = error.getJobRunId();
                historyManager.updateJobRunHistory(new JobStatus(jobResource, jobRunId, null, JobState.FAILED, System.currentTimeMillis(), error, Collections.emptyMap()));

                throw new JobControllerException("Exception on a backend while attempting to start job " + jobResource.getSimpleName(), jobResource.getSimpleName(), error);
            }
        } finally {
            lock.unlock();
        }

    }

    /**
     * Filters the frames of t and then, by recursion, of each cause. getStackTrace returns a copy,
     * which is why the filtered array is set back. Returns the same instance.
     */
    private <T extends Throwable> T pruneStackTrace(T t) {
        StackTraceElement[] stack = t.getStackTrace();
        if (stack != null) {
            stack = Arrays.stream(stack).filter(s -> ! uselessClass(s.getClassName())).toArray(StackTraceElement[]::new);
            t.setStackTrace(stack);
        }
        if (t.getCause() != null) {
            pruneStackTrace(t.getCause());
        }
        return t;
    }

    /**
     * Prefix matches, so "org.glassfish.jersey.serv" covers every package beginning with that
     * text, and "java.lang.Thread" also matches classes such as ThreadLocal.
     */
    private boolean uselessClass(String className) {
        return className.startsWith("org.eclipse.jetty")
                || className.startsWith("com.google.inject.servlet")
                || className.startsWith("org.glassfish.jersey.serv")
                || className.startsWith("org.glassfish.jersey.internal")
                || className.startsWith("org.glassfish.jersey.process.internal")
                || className.startsWith("org.glassfish.hk2")
                || className.startsWith("java.lang.reflect")
                || className.startsWith("sun.reflect")
                || className.startsWith("org.jvnet.hk2")
                || className.startsWith("java.lang.Thread")
                ;
    }

    @Override
    public void abortJob(FusionResource jobResource, AuthorizationContext authorizationContext) throws JobControllerException {
        JobBackend backend = getBackend(jobResource, authorizationContext);

        try {
            JobStatus status = backend.abort(jobResource.getId());
            status.addExtra("abortRequestDetails", "Request to abort the job completed successfully.");
        } catch (JobBackendException e) {
            // On backend failure a FAILED status is recorded first, with the exception's run id or
            // null, and then the wrapped exception is thrown.
            historyManager.updateJobRunHistory(new JobStatus(jobResource, e.getJobRunId().orElse(null), JobState.FAILED));
            throw new JobControllerException("Could not abort job '" + jobResource.getSimpleName() + "', got an error from the backend",
                    jobResource.getSimpleName(), e);
        }
    }

    @Override
    public boolean isAuthorized(FusionResource jobResource, AuthorizationContext authorizationContext) throws JobControllerException {
        JobBackend backend = getBackend(jobResource, authorizationContext);
        try {
            // Backend errors are wrapped with the resource name and the original cause.
            return backend.isAuthorized(jobResource.getId());
        } catch (JobBackendException e) {
            throw new JobControllerException("Could not check authorization for job '" + jobResource.getSimpleName() + "', got an error from the backend",
                    jobResource.getSimpleName(), e);
        }
    }
}
