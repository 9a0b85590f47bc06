/*
 * Keeps job run history in memory, with one list per resource held in a static map that every
 * instance shares. Runs are added to the head of their list, so each list is ordered newest first,
 * and getLastJobRuns reads from the head. addJobRun and getLastJobRuns lock the resource's list
 * while they use it.
 */
package com.ixsadex.apollo.jobs;

import com.ixsadex.apollo.names.FusionResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class DummyJobHistoryStore implements JobHistoryStore {

    private static Map<FusionResource, LinkedList<JobRun>> jobsHistory = new ConcurrentHashMap<>();

    @Override
    public List<JobRun> getLastJobRuns(FusionResource jobResource, int numberOfRuns) {
        LinkedList<JobRun> jobRuns = jobsHistory.get(jobResource);
        if (jobRuns == null) {
            return Collections.emptyList();
        }
        synchronized (jobRuns) {
            // The sublist is copied so that callers get a snapshot, not a view of the live list;
            // with 5 stored runs and numberOfRuns 3, the newest 3 are returned.
            return !jobRuns.isEmpty() ?
                    new ArrayList<>(jobRuns.subList(0, Math.min(numberOfRuns, jobRuns.size()))) : Collections.emptyList();
        }
    }

    @Override
    public List<JobRun> getJobRuns(FusionResource jobResource, Date from) {
        // A run passes if it started after from or ended after from; a run with no end date passes
        // only on its start date.
        return jobsHistory.getOrDefault(jobResource, new LinkedList<>()).stream().filter(jobRun ->
            jobRun.getStartDate().after(from) || (jobRun.getEndDate().isPresent() && jobRun.getEndDate().get().after(from))
        ).collect(Collectors.toList());
    }

    @Override
    public List<JobRun> getJobRuns(FusionResource jobResource, Date from, Date to) {
        // Runs with no end date are left out, because the run must also have ended before to.
        return getJobRuns(jobResource, from).stream().filter(jobRun -> jobRun.getEndDate().isPresent() && jobRun.getEndDate().get().before(to)).collect(Collectors.toList());
    }

    /**
     * Add a new job run to the store
     */
    @Override public void addJobRun(JobRun jobRun){
        // computeIfAbsent on the ConcurrentHashMap creates each resource's list once, even when
        // callers race; adding at the head keeps the newest-first order.
        LinkedList<JobRun> jobRuns = jobsHistory.computeIfAbsent(jobRun.resource, k -> new LinkedList<>());
        synchronized (jobRuns) {
            jobRuns.addFirst(jobRun);
        }
    }

}
