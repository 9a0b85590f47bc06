/*
 * Holds one status report for a job run: which resource and run it belongs to, its state, when the
 * status was recorded, an optional start time, an optional error and a free-form map of extra
 * values. Jackson reads and writes the annotated fields directly, because every getter is marked
 * @JsonIgnore. Equality and hashing look only at the resource, the state and the status time. The
 * extra map is the only part that can change after construction.
 */
package com.ixsadex.apollo.jobs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.models.jobs.JobExecutionError;
import com.ixsadex.apollo.names.FusionResource;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

/**
 * Represents the status of a job and its current state. If the job had an error then it will also contain that as well
 */
public class JobStatus {
    /**
     * The same constants name both the field annotations and the creator parameters, so the JSON
     * keys match when writing and reading.
     */
    public static final String STATE = "state";
    public static final String TIME = "time";

    @JsonProperty("resource")
    private final FusionResource jobResource;

    @JsonProperty("runId")
    private final String runId;

    @JsonProperty(STATE)
    private final JobState state;

    @JsonProperty(TIME)
    private final Long statusTime;

    /**
     * The map is stored by reference and addExtra writes into it, so changes are visible to
     * whoever passed the map in.
     */
    @JsonProperty("extra")
    private final Map<String, Object> extra;

    @Nullable
    @JsonProperty(value = "startTime")
    private final Long startTime;

    @Nullable
    @JsonProperty("error")
    private final JobExecutionError error; //if present, job failed

    /**
     * Jackson builds instances through this constructor. A missing "startTime" or "error" key
     * leaves that value null, and the getters turn null into Optional.empty().
     */
    @JsonCreator
    public JobStatus(@JsonProperty("resource") FusionResource jobResource, @JsonProperty("runId") String runId,
                     @JsonProperty("startTime") @Nullable Long startTime, @JsonProperty(STATE) JobState state,
                     @JsonProperty(TIME) Long statusTime, @JsonProperty("error") @Nullable JobExecutionError error,
                     @JsonProperty("extra") @NotNull Map<String, Object> extra) {
        this.jobResource = jobResource;
        this.runId = runId;
        this.startTime = startTime;
        this.state = state;
        this.statusTime = statusTime;
        this.error = error;
        this.extra = extra;
    }

    public JobStatus(FusionResource jobResource, String runId, Long startTime, JobState state) {
        // The status is stamped with the current wall-clock time. It starts with no error and a
        // fresh mutable HashMap, so addExtra works right away.
        this(jobResource, runId, startTime, state, System.currentTimeMillis(), null, new HashMap<>());
    }

    public JobStatus(FusionResource jobResource, String runId, JobState state) {
        // With no start time given, getStartTime() returns Optional.empty().
        this(jobResource, runId, null, state, System.currentTimeMillis(), null, new HashMap<>());
    }

    @JsonIgnore
    public FusionResource getJobResource() {
        return jobResource;
    }

    @JsonIgnore
    public String getRunId() {
        return runId;
    }

    @JsonIgnore
    public Optional<Long> getStartTime() {
        return Optional.ofNullable(startTime);
    }

    @JsonIgnore
    public JobState getState() {
        return state;
    }

    @JsonIgnore
    public long getTime() {
        return statusTime;
    }

    @JsonIgnore
    public Optional<JobExecutionError> getError() {
        return Optional.ofNullable(error);
    }

    @JsonIgnore
    public Map<String, Object> getExtra() {
        return extra;
    }

    @Override
    public String toString() {
        // The run id and error are left out of this text.
        return "JobStatus{" +
            "jobResource=" + jobResource +
            ", state=" + state +
            ", statusTime=" + statusTime +
            ", extra=" + extra +
            ", startTime=" + startTime +
            '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof JobStatus)) return false;

        JobStatus jobStatus = (JobStatus) o;
        if (getJobResource() != null ? !getJobResource().equals(jobStatus.getJobResource())
            : jobStatus.getJobResource() != null) {
            return false;
        }

        // Enum constants are compared by identity.
        if (getState() != jobStatus.getState()) {
            return false;
        }

        // Run id, start time, error and extra do not affect equality. Two statuses for the same
        // resource and state, stamped at the same millisecond, are equal.
        return (statusTime != null ? statusTime.equals(jobStatus.statusTime) : jobStatus.statusTime == null);
    }

    /**
     * Added entries change toString output and serialized JSON, but not equals or hashCode.
     */
    public void addExtra(String key, Object value) {
        this.extra.put(key, value);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal statuses always get equal
        // hash codes.
        int result = getJobResource() != null ? getJobResource().hashCode() : 0;
        result = 31 * result + (getState() != null ? getState().hashCode() : 0);
        result = 31 * result + (statusTime != null ? statusTime.hashCode() : 0);
        return result;
    }
}
