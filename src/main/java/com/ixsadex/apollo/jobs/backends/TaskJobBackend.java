/*
 * Exposes stored tasks as jobs that run inside this process. Each job operation first looks the
 * task up in the item store, failing with a not-found error when it is absent, then hands it to a
 * shared singleton runner. The runner submits the task's runnable to an executor pool and keeps
 * the resulting future keyed by task id, so status and abort only see runs started through that
 * same runner instance. Job state is read from that future, while listing jobs goes through the
 * remote task client rather than the store.
 */
package com.ixsadex.apollo.jobs.backends;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.inject.Singleton;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.client.resources.TaskClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Task;
import com.ixsadex.apollo.common.util.UUIDUtils;
import com.ixsadex.apollo.component.ClientFactory;
import com.ixsadex.apollo.component.ExecutorComponent;
import com.ixsadex.apollo.jobs.JobBackend;
import com.ixsadex.apollo.jobs.JobBackendException;
import com.ixsadex.apollo.jobs.JobState;
import com.ixsadex.apollo.jobs.JobStatus;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.security.AuthorizationContextThreadLocal;
import com.ixsadex.apollo.store.ItemReadWriteStore;
import com.ixsadex.apollo.tasks.TaskExecutorFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Job backend for tasks. We run these "jobs" within the API server.
 */
public class TaskJobBackend implements JobBackend {

    private final ClientFactory clientFactory;
    private final ItemReadWriteStore<Task> tasksStore;
    private final InProcessTasksRunner tasksRunner;
    private final AuthorizationContext authorizationContext;

    @Inject
    public TaskJobBackend(@Assisted AuthorizationContext authorizationContext, ItemReadWriteStore<Task> tasksStore,
                          InProcessTasksRunner tasksRunner, ClientFactory clientFactory) {
        this.authorizationContext = authorizationContext;
        this.clientFactory = clientFactory;
        this.tasksStore = tasksStore;
        this.tasksRunner = tasksRunner;
    }

    @Override
    public boolean isAuthorized(String jobId) throws JobBackendException {
        // An unknown id raises the not-found exception instead of returning false; the actual
        // decision belongs to the executor registered for the task's type.
        Task task = getTaskOrFail(jobId);
        return tasksRunner.isAuthorized(task);
    }

    @Override
    public JobStatus start(String jobId, int waitMs) throws JobBackendException {
        Task task = getTaskOrFail(jobId);

        // Returns at once with RUNNING and never waits, so waitMs is ignored; the run id is a
        // freshly generated short id that the runner does not keep. Starting a task again replaces
        // its map entry, so only the newest future is tracked afterwards.
        tasksRunner.runTask(task);

        //State becomes running. We don't know when it will succeed
        return new JobStatus(FusionResource.task(task.getId()), UUIDUtils.shortAlphanumeric(), JobState.RUNNING);
    }

    @Override
    public JobStatus abort(String jobId, int waitMs) throws JobBackendException {
        Task task = getTaskOrFail(jobId);

        // A successful cancel marks the future done and cancelled immediately, so the status read
        // next already reports ABORTED; a task that was never started reports READY.
        tasksRunner.abortTask(task);

        return status(jobId);
    }

    @Override
    public JobStatus status(String jobId) throws JobBackendException {
        Task task = getTaskOrFail(jobId);

        InProcessTasksRunner.JobStateAndExtra state = tasksRunner.getState(task);

        JobStatus res = new JobStatus(FusionResource.task(task.getId()), null, state.jobState);
        // Extra entries are only filled for a failed run, where they carry the error message and
        // stack trace.
        for (Map.Entry<String, String> entry : state.extra.entrySet()) {
            res.addExtra(entry.getKey(), entry.getValue());
        }

        return res;
    }

    private Task getTaskOrFail(String jobId) throws JobBackendException {
        // The store result is converted to a Guava Optional, matching the Optional imported here.
        Optional<Task> maybeTask = tasksStore.getItem(jobId).toOptional();
        if (!maybeTask.isPresent()) {
            throw new JobBackendException.JobNotFoundException(jobId);
        } else {
            return maybeTask.get();
        }
    }

    @Override
    public Stream<FusionResource> listJobs() throws JobBackendException {
        try {
            Optional<TaskClientResource> maybeClient = clientFactory.getResourceClient(TaskClientResource.class, authorizationContext);
            if (!maybeClient.isPresent()) {
                throw new JobBackendException("Could not get {}", TaskClientResource.class.getSimpleName());
            }

            // Filtering uses the authorization context bound to the current thread, not the
            // context field used to obtain the client.
            return maybeClient.get().getAllEntities()
                              .stream()
                              .map(task -> FusionResource.task(task.getId()))
                              .filter(AuthorizationContextThreadLocal.getOrDefault()::isAuthorized);

        } catch (RESTError restError) {
            throw new JobBackendException("Could not list available jobs", restError);
        }
    }

    /**
     * Runs tasks in the API server
     */
    @Singleton
    public static class InProcessTasksRunner {

        private final TaskExecutorFactory taskExecutorFactory;
        /**
         * Futures are keyed by task id and nothing here removes them, so the outcome of the last
         * run stays visible until the task is started again. The concurrent map lets request
         * threads and the runner share it.
         */
        private final Map<String, ListenableFuture> jobs = new ConcurrentHashMap<>();
        private final ListeningExecutorService executor;

        @Inject
        public InProcessTasksRunner(ExecutorComponent executorComponent, TaskExecutorFactory taskExecutorFactory) {
            // Tasks share this pool of four threads rather than getting a thread each.
            this.executor = executorComponent.newFixedThreadPool(4, "tasks-runner");
            this.taskExecutorFactory = taskExecutorFactory;
        }

        public void runTask(Task task) {
            Runnable runnable = taskExecutorFactory.getExecutorForTask(task.getType()).getRunnable(task);
            ListenableFuture future = executor.submit(runnable);
            jobs.put(task.getId(), future);
        }

        public boolean isAuthorized(Task task) {
            return taskExecutorFactory.getExecutorForTask(task.getType()).isAuthorized(task);
        }

        public void abortTask(Task task) {
            ListenableFuture future = jobs.get(task.getId());
            // Nothing to cancel if the task was never started or has already finished;
            // cancel(true) interrupts the thread running the task.
            if (future == null || future.isDone() || future.isCancelled()) {
                return;
            }
            future.cancel(true);
        }

        public JobStateAndExtra getState(Task task) {
            ListenableFuture future = jobs.get(task.getId());
            if (future == null) {
                return new JobStateAndExtra(JobState.READY);
            } else if (future.isDone()) {
                if (future.isCancelled()) {
                    return new JobStateAndExtra(JobState.ABORTED);
                } else {
                    try {
                        // The future is already done, so get returns without blocking; it is
                        // called only to surface a failure as an ExecutionException.
                        future.get();
                    } catch (InterruptedException e) {
                        return new JobStateAndExtra(JobState.ABORTED);
                    } catch (ExecutionException e) {
                        //Find the underlying cause
                        Throwable cause = e;
                        // Unwraps at most two levels: an ExecutionException wrapping a
                        // RuntimeException that wraps an IOException reports the IOException's
                        // message and trace.
                        if (e.getCause() != null) {
                            cause = e.getCause();
                        }
                        if (cause.getCause() != null) {
                            cause = cause.getCause();
                        }

                        // Populate the extra fields with exception details
                        JobStateAndExtra res = new JobStateAndExtra(JobState.FAILED);
                        // These two keys are what status copies onto the job as extra fields.
                        res.extra.put("taskJobStatus.error", cause.getMessage());
                        res.extra.put("taskJobStatus.exception", ExceptionUtils.getFullStackTrace(cause));
                        return res;
                    }
                    return new JobStateAndExtra(JobState.SUCCESS);
                }
            } else {
                return new JobStateAndExtra(JobState.RUNNING);
            }
        }

        /**
         * Pairs a job state with a mutable map of string details; the constructor starts the map
         * empty.
         */
        public static class JobStateAndExtra {
            public final JobState jobState;
            public final Map<String, String> extra = new HashMap<>();

            public JobStateAndExtra(JobState jobState) {
                this.jobState = jobState;
            }
        }
    }
}
