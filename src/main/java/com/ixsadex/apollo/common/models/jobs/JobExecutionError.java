package com.ixsadex.apollo.common.models.jobs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.error.ErrorType;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.rest.StatusHelper;

import java.util.Optional;

import javax.ws.rs.core.Response;

/**
 * A RESTError raised by a job run, naming the job resource and the run id.
 */
public class JobExecutionError extends RESTError {
  private static final long serialVersionUID = 1L;

  private final FusionResource resource;
  private final String jobRunId;

  public JobExecutionError(FusionResource resource, String jobRunId, ErrorType errorType, String details) {
    this(resource, jobRunId, Response.Status.INTERNAL_SERVER_ERROR, errorType, details);
  }

  public JobExecutionError(FusionResource resource, String jobRunId, Response.StatusType status,
                           ErrorType errorType, String details) {
    super(status, errorType, details);
    this.resource = resource;
    this.jobRunId = jobRunId;
  }

  public JobExecutionError(FusionResource resource, String jobRunId, Response.StatusType status,
                           ErrorType errorType, String details, Throwable cause) {
    super(status, errorType, details, cause);
    this.resource = resource;
    this.jobRunId = jobRunId;
  }

  /** Wraps an error that a job run failed with; keeps its status, type, details and cause. */
  public JobExecutionError(FusionResource resource, String jobRunId, RESTError error) {
    super(error.httpStatus, error.getErrorType(), error.getMessage(), error.getCause());
    this.resource = resource;
    this.jobRunId = jobRunId;
  }

  @JsonCreator
  public static JobExecutionError create(@JsonProperty("resource") final FusionResource resource,
                                         @JsonProperty("jobRunId") final String jobRunId,
                                         @JsonProperty("httpStatusCode") final int httpStatusCode,
                                         @JsonProperty("error") final String error,
                                         @JsonProperty("message") final String message,
                                         @JsonProperty("details") final String details,
                                         @JsonProperty("cause") final Throwable cause) {
    // the cause goes through the constructor: a Throwable's cause can be set only once
    return new JobExecutionError(resource, jobRunId, StatusHelper.fromStatusCode(httpStatusCode),
        ErrorType.valueOf(error, message), details, cause);
  }

  /**
   * Finds a JobExecutionError, or failing that a RESTError, in the cause chain of t. A RESTError
   * is wrapped into a JobExecutionError for the given job and run.
   */
  public static Optional<JobExecutionError> extractJobExecutionError(FusionResource resource, String jobRunId, Throwable t) {
    Throwable current = t;
    RESTError restError = null;
    while (current != null) {
      if (current instanceof JobExecutionError) {
        return Optional.of((JobExecutionError) current);
      }
      if (restError == null && current instanceof RESTError) {
        restError = (RESTError) current;
      }
      if (current.getCause() == current) {
        break;
      }
      current = current.getCause();
    }
    return restError == null ? Optional.empty() : Optional.of(new JobExecutionError(resource, jobRunId, restError));
  }

  @JsonProperty("resource")
  public FusionResource getResource() {
    return resource;
  }

  @JsonProperty("jobRunId")
  public String getJobRunId() {
    return jobRunId;
  }

  @Override
  public String toString() {
    return "JobExecutionError(resource=" + resource + ", jobRunId=" + jobRunId + ", code=" + getError()
        + ", message=" + getMessage() + ")";
  }
}
