/*
 * Tracks the in-progress run of each job resource in memory and archives it to the injected
 * JobHistoryStore once the run ends. updateJobRunHistory creates a run on its first non-READY
 * status, then feeds it each status. It moves the run to the store when its state turns terminal
 * or a READY status arrives. getJobHistory puts the in-progress run, if any, ahead of the stored
 * runs. Both synchronized methods lock this instance, which guards the unsynchronized map.
 */
package com.ixsadex.apollo.jobs;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.security.AuthorizationContextThreadLocal;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DefaultJobHistoryManager implements JobHistoryManager {

    private final JobHistoryStore jobHistoryStore;

    /**
     * Holds at most one unfinished run per resource; it is only read or changed inside the
     * synchronized methods.
     */
    private final Map<FusionResource, JobRun> currentJobRuns = new HashMap<>();

    private static final Logger LOG = LoggerFactory.getLogger(DefaultJobHistoryManager.class);

    @Inject
    DefaultJobHistoryManager(JobHistoryStore jobHistoryStore){
        this.jobHistoryStore = jobHistoryStore;
    }

    @Override
    public Stream<JobRun> getJobHistory(FusionResource jobResource){
        return getJobHistory(jobResource, 50);
    }

    @Override
    public synchronized Stream<JobRun> getJobHistory(FusionResource jobResource, int numberOfRuns){
        JobRun currentRun = currentJobRuns.get(jobResource);
        if (currentRun == null){ //currentRun not found, return from the job history store
            return jobHistoryStore.getLastJobRuns(jobResource, numberOfRuns).stream();
        }
        // With a current run and numberOfRuns 1, the store is not queried at all.
        if (numberOfRuns == 1){
            return Arrays.asList(currentRun).stream();
        }
        // Current run found, return current job run + history
        LinkedList<JobRun> result = new LinkedList<>(jobHistoryStore.getLastJobRuns(jobResource, numberOfRuns - 1));
        // The store is asked for one run fewer, so the live run fills the first slot: for
        // numberOfRuns 3 the store gives 2 and the result holds 3.
        result.addFirst(currentRun);
        return result.stream();
    }

    @Override
    public synchronized void updateJobRunHistory(JobStatus jobStatus) {
        LOG.debug("update JobHistory with status {}, start time {}", jobStatus.getState(),
                jobStatus.getStartTime());
        JobRun currentRun = currentJobRuns.get(jobStatus.getJobResource());
        // A READY status with no current run changes nothing, for example when a terminal status
        // has already archived the run.
        if (jobStatus.getState().equals(JobState.READY)){
            //The job is finished
            if (currentRun != null){
                if (!currentRun.getLastState().isTerminal()) {
                    LOG.warn("Current job run is not yet completed with terminal stage but is getting updated" +
                            " with READY status! Current run: {}", currentRun);
                }
                //Append the job run in the job history store and remove the stored current job run
                jobHistoryStore.addJobRun(currentRun);
                currentJobRuns.remove(jobStatus.getJobResource());
            }
        } else {
            //The job hasn't been added to the current runs, create it
            if (currentRun == null){
                // The new run starts from a READY status and records the user id from the calling
                // thread's authorization context; the update below then applies the incoming
                // status.
                currentRun = JobRun.create(jobStatus.getJobResource(), AuthorizationContextThreadLocal.getOrDefault().getSubject().getUserId(),
                        new JobStatus(jobStatus.getJobResource(), JobState.READY));
                currentJobRuns.put(jobStatus.getJobResource(), currentRun);
            }
            //Update the job run and store it
            currentRun.update(jobStatus);
            // A terminal state archives the run at once, so the READY status that may follow finds
            // no current run.
            if (currentRun.getLastState().isTerminal()){
                LOG.debug("adding new job run {}", currentRun);
                jobHistoryStore.addJobRun(currentRun);
                currentJobRuns.remove(jobStatus.getJobResource());
            }
        }
    }

}
