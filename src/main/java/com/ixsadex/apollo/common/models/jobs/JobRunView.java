/*
 * Read-only view of one job run, serialized by Jackson under the string-constant keys declared
 * below. The constructor stores every argument as passed, without copying, so the Date and Map
 * objects stay shared with the caller. The equals and hashCode methods both cover all eight
 * fields, and toString prints them.
 */
package com.ixsadex.apollo.common.models.jobs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.names.FusionResource;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

public class JobRunView {

  /**
   * The same constants name both the constructor parameters and the getters, so field names match
   * when reading and writing JSON.
   */
  public static final String RUN_ID = "runId";
  public static final String RESOURCE = "resource";
  public static final String ERROR = "error";
  public static final String START_TIME = "startTime";
  public static final String END_TIME = "endTime";
  public static final String STATUS = "status";
  public static final String EXTRA = "extra";
  public static final String STARTED_BY = "startedBy";

  private final FusionResource resource;
  private final String runId;
  private final Date startTime;
  private final Date endTime;
  private final String status;
  private final JobExecutionErrorView error;
  private final Map<String, Object> extra;
  private final String startedBy;

  @JsonCreator
  public JobRunView(@JsonProperty(RESOURCE) FusionResource resource,
                    @JsonProperty(RUN_ID) String runId,
                    @JsonProperty(START_TIME) Date startTime,
                    @Nullable @JsonProperty(END_TIME) Date endTime,
                    @JsonProperty(STATUS) String status,
                    @JsonProperty(ERROR) JobExecutionErrorView error,
                    @JsonProperty(EXTRA) Map<String, Object> extra,
                    @JsonProperty(STARTED_BY) String startedBy) {
    this.resource = resource;
    this.runId = runId;
    this.startTime = startTime;
    // Only this argument is annotated as possibly null; no argument is checked, so any field may
    // hold null.
    this.endTime = endTime;
    this.status = status;
    this.error = error;
    this.extra = extra;
    this.startedBy = startedBy;
  }

  @JsonProperty(RESOURCE)
  public FusionResource getResource() {
    return resource;
  }

  @JsonProperty(RUN_ID)
  public String getRunId() {
    return runId;
  }

  @JsonProperty(ERROR)
  public JobExecutionErrorView getError() {
    return error;
  }

  @JsonProperty(START_TIME)
  public Date getStartTime() {
    return startTime;
  }

  @JsonProperty(END_TIME)
  public Date getEndTime() {
    return endTime;
  }

  @JsonProperty(STATUS)
  public String getStatus() {
    return status;
  }

  @JsonProperty(STARTED_BY)
  public String getStartedBy() {
    return startedBy;
  }

  /**
   * Returns the stored map itself, so changes made through it alter this view's equals and
   * hashCode results.
   */
  @JsonProperty(EXTRA)
  public Map<String, Object> getExtra() {
    return extra;
  }

  @Override
  public String toString() {
    // String fields are wrapped in single quotes so empty and null values can be told apart in
    // logs.
    final StringBuilder sb = new StringBuilder("JobRunView{");
    sb.append("resource=").append(resource);
    sb.append(", runId='").append(runId).append('\'');
    sb.append(", startTime=").append(startTime);
    sb.append(", endTime=").append(endTime);
    sb.append(", status='").append(status).append('\'');
    sb.append(", error=").append(error);
    sb.append(", extra=").append(extra);
    sb.append(", startedBy='").append(startedBy).append('\'');
    sb.append('}');
    return sb.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The instanceof check lets subclass instances compare equal; Objects.equals treats two null
    // fields as equal, and Date fields compare by timestamp.
    if (!(o instanceof JobRunView)) return false;
    JobRunView that = (JobRunView) o;
    return Objects.equals(resource, that.resource) &&
        Objects.equals(runId, that.runId) &&
        Objects.equals(startTime, that.startTime) &&
        Objects.equals(endTime, that.endTime) &&
        Objects.equals(status, that.status) &&
        Objects.equals(error, that.error) &&
        Objects.equals(extra, that.extra) &&
        Objects.equals(startedBy, that.startedBy);
  }

  @Override
  public int hashCode() {
    // Hashes the same eight fields as equals, keeping the two consistent for use in hash-based
    // collections.
    return Objects.hash(resource, runId, startTime, endTime, status, error, extra, startedBy);
  }
}
