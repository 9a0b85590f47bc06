/*
 * Tracks at most one open run per job resource, in a synchronized map, as status updates arrive. A
 * non-READY status opens a run if none exists (seeded with a READY entry) and appends to it; when
 * the run reaches a terminal state it goes to the consumer and is dropped. A READY status closes
 * any open run the same way, even one that is not terminal.
 */
package com.ixsadex.apollo.jobs;

import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.security.AuthorizationContextThreadLocal;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DefaultJobStatusManager implements JobStatusManager {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultJobStatusManager.class);

    /**
     * Each map call is atomic, but the get followed by put or remove in getOrCreateJobRun is not a
     * single atomic step.
     */
    private final Map<FusionResource, JobRun> currentJobRuns;

    public DefaultJobStatusManager() {
        currentJobRuns = Collections.synchronizedMap(new HashMap<>());
    }

    @Override
    public JobRun getCurrentJobRun(FusionResource jobResource) {
        return currentJobRuns.get(jobResource);
    }

    @Override
    public void getOrCreateJobRun(JobStatus jobStatus, Consumer<JobRun> jobRunConsumer) {
        LOG.debug("update JobHistory with status {}, start time {}", jobStatus.getState(), jobStatus.getStartTime());
        // get or create job run
        JobRun currentRun = currentJobRuns.get(jobStatus.getJobResource());
        // READY with no open run does nothing and calls no consumer.
        if (jobStatus.getState().equals(JobState.READY)) {
            if (currentRun != null) {
                // edge case. we should have a current run running already
                if (!currentRun.getLastState().isTerminal()) {
                    LOG.warn("Current job run is not yet completed with terminal stage but is getting updated with READY status! Current run: {}", currentRun);
                }
                jobRunConsumer.accept(currentRun);
                currentJobRuns.remove(jobStatus.getJobResource());
            }
        } else {
            if (currentRun == null) {
                // The user id comes from the calling thread's authorization context, not from the
                // status. The seeded READY entry makes each run's history begin with READY.
                currentRun = new JobRun(
                        jobStatus.getJobResource(),
                        jobStatus.getRunId(),
                        AuthorizationContextThreadLocal.getOrDefault().getSubject().getUserId(),
                        Arrays.asList(
                                JobRun.Status.fromJobStatus(new JobStatus(jobStatus.getJobResource(), jobStatus.getRunId(), JobState.READY))
                        )
                );
                currentJobRuns.put(jobStatus.getJobResource(), currentRun);
            }
            currentRun.update(jobStatus);
            // A terminal run is handed over once and removed, so the next non-READY status opens a
            // new run.
            if (currentRun.getLastState().isTerminal()) {
                LOG.debug("adding new job run {}", currentRun);
                jobRunConsumer.accept(currentRun);
                currentJobRuns.remove(jobStatus.getJobResource());
            }
        }
    }
}
