/*
 * Gathers Spark job statuses into two nested maps, each going from job type to job id to a list of
 * run records: one map for runs in a terminal state and one for all others, plus a list of errors.
 * addJob and combineError change this instance in place. combine leaves both inputs untouched and
 * returns a new JobList. The Jackson constructor rebuilds an instance from the three serialized
 * properties.
 */
package com.ixsadex.apollo.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;
import com.ixsadex.apollo.common.models.SparkHealthStatus;
import com.ixsadex.apollo.spark.SparkJobStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JobList implements Combinable<JobList> {
    /**
     * Final and set here, so the getters never return null; they hand out these live mutable maps.
     */
    final Map<String,Map<String,List<SparkHealthStatus.SparkJobInfo>>> activeJobs = new HashMap<>();
    final Map<String,Map<String,List<SparkHealthStatus.SparkJobInfo>>> finishedJobs = new HashMap<>();
    /**
     * Kept in insertion order, which equals and hashCode take into account.
     */
    final List<Throwable> errors = new ArrayList<>();

    @JsonCreator
    public JobList(@JsonProperty("activeJobs") Map<String,Map<String,List<SparkHealthStatus.SparkJobInfo>>> activeJobs,
                   @JsonProperty("finishedJobs") Map<String,Map<String,List<SparkHealthStatus.SparkJobInfo>>> finishedJobs,
                   @JsonProperty("errors") List<Throwable> errors) {
        // putAll copies only the outer map, so the inner maps and lists stay shared with the
        // caller's objects; a null argument leaves that field empty.
        if (activeJobs != null) this.activeJobs.putAll(activeJobs);
        if (finishedJobs != null) this.finishedJobs.putAll(finishedJobs);
        if (errors != null) this.errors.addAll(errors);
    }

    public JobList() {
    }

    public void addJob(String type, String jobId, SparkJobStatus status) {
        if (type == null) type = "?";
        String runId = status.getJobId();
        boolean finished = status.isTerminalState();
        // jobId and runId fall back on each other, and both become "?" when both are null; e.g.
        // jobId null with status id "r1" gives jobId "r1" and runId "r1".
        if (jobId == null)
            jobId = runId == null ? "?" : runId;
        if (runId == null)
            runId = jobId == null ? "?" : jobId;
        // A terminal state sends the run to finishedJobs and any other state to activeJobs; the
        // type map and the job id list are created on first use.
        Map<String, List<SparkHealthStatus.SparkJobInfo>> map = finished ? finishedJobs.get(type) : activeJobs.get(type);
        if (map == null) {
            map = new HashMap<>();
            if (finished)
                finishedJobs.put(type, map);
            else
                activeJobs.put(type, map);
        }
        List<SparkHealthStatus.SparkJobInfo> runIds = map.get(jobId);
        if (runIds == null) {
            runIds = new ArrayList<>();
            map.put(jobId, runIds);
        }
        // Repeated calls with the same type and job id append, so one job id can gather several
        // runs; the error is read from the result only when a result exists.
        runIds.add(new SparkHealthStatus.SparkJobInfo(runId, status.getState(),
                status.getResult() != null ? status.getResult().getError() : null,
                status.getStart(), status.getEnd(), status.getDuration(),
                status.getJobConfig().getType()));
    }

    @Override
    public JobList combineError(Throwable e) {
        errors.add(e);
        return this;
    }

    public Map<String,Map<String,List<SparkHealthStatus.SparkJobInfo>>> getActiveJobs() {
        return activeJobs;
    }

    public Map<String,Map<String,List<SparkHealthStatus.SparkJobInfo>>> getFinishedJobs() {
        return finishedJobs;
    }

    public List<Throwable> getErrors() {
        return errors;
    }


    @Override
    public JobList combine(JobList other) {
        // A null other returns this same instance, not a copy.
        if (other == null) return this;
        // Merging this list before the other puts this list's runs first within each job id;
        // ArrayListMultimap keeps duplicates, so a run present in both appears twice.
        Map<String, ListMultimap<String, SparkHealthStatus.SparkJobInfo>> activeMap = new HashMap<>();
        combine(activeMap, activeJobs);
        combine(activeMap, other.activeJobs);
        Map<String, ListMultimap<String, SparkHealthStatus.SparkJobInfo>> finishedMap = new HashMap<>();
        combine(finishedMap, finishedJobs);
        combine(finishedMap, other.finishedJobs);
        Map<String,Map<String,List<SparkHealthStatus.SparkJobInfo>>> activeResult = convert(activeMap);
        Map<String,Map<String,List<SparkHealthStatus.SparkJobInfo>>> finishedResult = convert(finishedMap);
        // Errors from the other list are added only if not already present by equals, which for
        // Throwable is identity unless a subclass overrides it; duplicates already inside this
        // list are kept.
        List<Throwable> errorsResult = new ArrayList<>(errors);
        for (Throwable t : other.errors) {
            if (!errorsResult.contains(t))
                errorsResult.add(t);
        }
        return new JobList(activeResult, finishedResult, errorsResult);
    }

    /**
     * putAll copies the runs into the multimap's own lists, so data itself is never modified.
     */
    private void combine(Map<String, ListMultimap<String, SparkHealthStatus.SparkJobInfo>> result,
                         Map<String, Map<String, List<SparkHealthStatus.SparkJobInfo>>> data) {
        for (Map.Entry<String, Map<String, List<SparkHealthStatus.SparkJobInfo>>> entry : data.entrySet()) {
            ListMultimap<String, SparkHealthStatus.SparkJobInfo> o = result.get(entry.getKey());
            if (o == null) {
                o = ArrayListMultimap.create();
                result.put(entry.getKey(), o);
            }
            for (Map.Entry<String, List<SparkHealthStatus.SparkJobInfo>> e : entry.getValue().entrySet()) {
                o.putAll(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Each inner map of the result is a copy of the Multimaps.asMap view, so it accepts new job
     * ids, while its lists are still backed by the multimap built in combine.
     */
    private Map<String, Map<String, List<SparkHealthStatus.SparkJobInfo>>> convert(
            Map<String, ListMultimap<String, SparkHealthStatus.SparkJobInfo>> map) {
        Map<String, Map<String, List<SparkHealthStatus.SparkJobInfo>>> result = new HashMap<>();
        for (Map.Entry<String, ListMultimap<String, SparkHealthStatus.SparkJobInfo>> e : map.entrySet()) {
            result.put(e.getKey(), new HashMap<>(Multimaps.asMap(e.getValue())));
        }
        return result;
    }

    @Override
    public String toString() {
        return "JobList{" +
                "activeJobs=" + activeJobs +
                ", finishedJobs=" + finishedJobs +
                ", errors=" + errors +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof JobList)) return false;

        JobList jobList = (JobList) o;

        // Run lists compare element by element in order, so the same runs in a different order
        // make the lists unequal.
        if (!activeJobs.equals(jobList.activeJobs)) return false;
        if (!finishedJobs.equals(jobList.finishedJobs)) return false;
        return errors.equals(jobList.errors);

    }

    @Override
    public int hashCode() {
        int result = activeJobs.hashCode();
        result = 31 * result + finishedJobs.hashCode();
        result = 31 * result + errors.hashCode();
        return result;
    }
}
