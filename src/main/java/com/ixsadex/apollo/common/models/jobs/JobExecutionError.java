package com.ixsadex.apollo.common.models.jobs;

import com.ixsadex.apollo.common.error.ErrorType;
import com.ixsadex.apollo.common.error.RESTError;

import javax.ws.rs.core.Response;

/**
 * A RESTError raised by a job run, with the run's id.
 */
public class JobExecutionError extends RESTError {
  private static final long serialVersionUID = 1L;

  private final String jobRunId;

  public JobExecutionError(String jobRunId, Response.StatusType status, ErrorType errorType, String details) {
    super(status, errorType, details);
    this.jobRunId = jobRunId;
  }

  public String getJobRunId() {
    return jobRunId;
  }
}
