/*
 * A run's statuses live in a private list that only update appends to, and readers get copies or
 * values derived from the latest status. update, getHistory, getStartDate and last synchronize on
 * the run, so appends never interleave with those reads. Jackson reads a run through the annotated
 * constructor and writes it through the annotated getters, and Status turns each JobStatus into a
 * fixed record.
 */
package com.ixsadex.apollo.jobs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.models.jobs.JobExecutionError;
import com.ixsadex.apollo.names.FusionResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * One run of a job: who started it and every status it went through, oldest first.
 */
public class JobRun {

  @JsonProperty("resource")
  public final FusionResource resource;
  /**
   * This field is not final because update fills it in when the run was created before its status
   * carried an id.
   */
  private String runId;
  private final String startedBy;
  private final List<Status> history;

  @JsonCreator
  public JobRun(@JsonProperty("resource") FusionResource resource, @JsonProperty("runId") String runId,
                @JsonProperty("startedBy") String startedBy, @JsonProperty("history") List<Status> history) {
    this.resource = resource;
    this.runId = runId;
    this.startedBy = startedBy;
    // create passes an immutable singleton list, so this copy is what lets update append, and
    // later changes to the caller's list never reach the run.
    this.history = history == null ? new ArrayList<>() : new ArrayList<>(history);
  }

  /** A run that starts with the given status. */
  public static JobRun create(FusionResource resource, String startedBy, JobStatus initialStatus) {
    return new JobRun(resource, initialStatus.getRunId(), startedBy,
        Collections.singletonList(Status.fromJobStatus(initialStatus)));
  }

  /** Records the next status; the run takes the status's run id when it has none yet. */
  public synchronized void update(JobStatus status) {
    // An id already set is never replaced, and a null or empty one takes the status's id.
    if (status.getRunId() != null && (runId == null || runId.isEmpty())) {
      runId = status.getRunId();
    }
    history.add(Status.fromJobStatus(status));
  }

  @JsonProperty("resource")
  public FusionResource getResource() {
    return resource;
  }

  @JsonProperty("runId")
  public String getRunId() {
    return runId;
  }

  @JsonProperty("startedBy")
  public String getStartedBy() {
    return startedBy;
  }

  @JsonProperty("history")
  public synchronized List<Status> getHistory() {
    // Returns a copy, so callers can iterate it while update appends.
    return new ArrayList<>(history);
  }

  private synchronized Status last() {
    return history.isEmpty() ? null : history.get(history.size() - 1);
  }

  @JsonIgnore
  public JobState getLastState() {
    Status last = last();
    // An empty history reads as READY.
    return last == null ? JobState.READY : last.state;
  }

  /** When the run started: the first status that carries a start time, else the first status. */
  @JsonIgnore
  public synchronized Date getStartDate() {
    for (Status status : history) {
      if (status.startTime != null) {
        // The first status that carries a start time wins, even when a later status is the current
        // one.
        return new Date(status.startTime);
      }
    }
    // With no start time anywhere, the first status's time is used, and an empty history gives the
    // current time.
    return history.isEmpty() ? new Date() : new Date(history.get(0).time);
  }

  /** When the run ended, if it has. */
  @JsonIgnore
  public Optional<Date> getEndDate() {
    Status last = last();
    // Only a latest state of SUCCESS, FAILED or ABORTED gives an end date, which is taken from
    // that status's time.
    return last != null && last.state.isTerminal() ? Optional.of(new Date(last.time)) : Optional.empty();
  }

  @JsonIgnore
  public Optional<JobExecutionError> getError() {
    Status last = last();
    return last == null ? Optional.empty() : Optional.ofNullable(last.error);
  }

  /** Extra information of the latest status. */
  @JsonIgnore
  public Map<String, Object> getExtra() {
    Status last = last();
    // Returns the latest status's own map, not a copy, and an immutable empty map when it is
    // missing.
    return last == null || last.extra == null ? Collections.emptyMap() : last.extra;
  }

  @Override
  public String toString() {
    return "JobRun{resource=" + resource + ", runId='" + runId + "', startedBy='" + startedBy + "', state=" + getLastState() + "}";
  }

  /**
   * One status of a run.
   */
  public static class Status {
    @JsonProperty("state")
    public final JobState state;
    @JsonProperty("time")
    public final long time;
    @JsonProperty("startTime")
    public final Long startTime;
    @JsonProperty("error")
    public final JobExecutionError error;
    @JsonProperty("extra")
    public final Map<String, Object> extra;

    @JsonCreator
    public Status(@JsonProperty("state") JobState state, @JsonProperty("time") long time,
                  @JsonProperty("startTime") Long startTime, @JsonProperty("error") JobExecutionError error,
                  @JsonProperty("extra") Map<String, Object> extra) {
      this.state = state;
      this.time = time;
      this.startTime = startTime;
      this.error = error;
      this.extra = extra;
    }

    public static Status fromJobStatus(JobStatus status) {
      // An absent start time or error becomes a null field.
      return new Status(status.getState(), status.getTime(), status.getStartTime().orElse(null),
          status.getError().orElse(null), status.getExtra());
    }
  }
}
