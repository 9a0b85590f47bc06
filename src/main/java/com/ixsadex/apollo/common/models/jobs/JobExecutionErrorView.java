/*
 * Holds a job run's failure as a flat, immutable record of the job resource, run id, HTTP status
 * code and error texts, which Jackson builds through the annotated constructor.
 * fromJobExecutionError copies a JobExecutionError into this form, and the static getMessage
 * helper turns any throwable into a non-blank text. Null fields are left out of the JSON, and
 * exceptionClass goes under the name "class".
 */
package com.ixsadex.apollo.common.models.jobs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.names.FusionResource;

import java.util.Objects;

/**
 * The JSON form of a job run's error as kept in job history: error code, fixed message, details
 * and the class of the cause.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JobExecutionErrorView {
  private final FusionResource resource;
  private final String jobRunId;
  private final int httpStatusCode;
  private final String error;
  private final String message;
  private final String details;
  /**
   * Not part of equals or hashCode, so two views that differ only in the exception class are
   * equal.
   */
  private final String exceptionClass;

  @JsonCreator
  public JobExecutionErrorView(@JsonProperty("resource") FusionResource resource,
                               @JsonProperty("jobRunId") String jobRunId,
                               @JsonProperty("httpStatusCode") int httpStatusCode,
                               @JsonProperty("error") String error,
                               @JsonProperty("message") String message,
                               @JsonProperty("details") String details,
                               @JsonProperty("class") String exceptionClass) {
    this.resource = resource;
    this.jobRunId = jobRunId;
    this.httpStatusCode = httpStatusCode;
    this.error = error;
    this.message = message;
    this.details = details;
    this.exceptionClass = exceptionClass;
  }

  public static JobExecutionErrorView fromJobExecutionError(JobExecutionError e) {
    // The exception's getMessage() becomes details here and its getErrorMessage() becomes message.
    return new JobExecutionErrorView(e.getResource(), e.getJobRunId(), e.getHttpStatus(), e.getError(),
        e.getErrorMessage(), e.getMessage(), e.getExceptionClass());
  }

  /** The message of a throwable, or its class name when it has none. */
  public static String getMessage(Throwable t) {
    if (t == null) {
      return null;
    }
    String msg = t.getMessage();
    // A blank message counts as none: new IllegalStateException("  ") gives
    // "java.lang.IllegalStateException", so for a non-null throwable the result is never empty.
    if (msg == null || msg.trim().isEmpty()) {
      return t.getClass().getName();
    }
    return msg;
  }

  @JsonProperty("resource")
  public FusionResource getResource() {
    return resource;
  }

  @JsonProperty("jobRunId")
  public String getJobRunId() {
    return jobRunId;
  }

  @JsonProperty("httpStatusCode")
  public int getHttpStatusCode() {
    return httpStatusCode;
  }

  @JsonProperty("error")
  public String getError() {
    return error;
  }

  @JsonProperty("message")
  public String getMessage() {
    return message;
  }

  @JsonProperty("details")
  public String getDetails() {
    return details;
  }

  @JsonProperty("class")
  public String getExceptionClass() {
    return exceptionClass;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof JobExecutionErrorView)) return false;
    JobExecutionErrorView that = (JobExecutionErrorView) o;
    return httpStatusCode == that.httpStatusCode && Objects.equals(resource, that.resource)
        && Objects.equals(jobRunId, that.jobRunId) && Objects.equals(error, that.error)
        && Objects.equals(message, that.message) && Objects.equals(details, that.details);
  }

  @Override
  public int hashCode() {
    return Objects.hash(resource, jobRunId, httpStatusCode, error, message, details);
  }

  @Override
  public String toString() {
    // Prefers details over the fixed message: error "x", details null and message "Failed" give
    // "x: Failed".
    return error + ": " + (details != null ? details : message);
  }
}
