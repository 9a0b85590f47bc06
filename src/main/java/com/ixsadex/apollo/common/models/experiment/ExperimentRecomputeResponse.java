/*
 * Carries a list of Spark job statuses as a JSON object whose only key is jobs.
 */
package com.ixsadex.apollo.common.models.experiment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.ixsadex.apollo.spark.SparkJobStatus;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ExperimentRecomputeResponse {

  public static final String JOB_STATUS_FIELD = "jobs";
  @JsonProperty(JOB_STATUS_FIELD)
  final List<SparkJobStatus> jobStatus;
  
  /**
   * Takes any Collection and stores an immutable list copy in the collection's iteration order. A
   * null collection becomes an empty list, so jobStatus is never null and the null branches in
   * equals and hashCode never run. A null element makes the Guava copy throw NullPointerException.
   */
  @JsonCreator
  public ExperimentRecomputeResponse(@JsonProperty(JOB_STATUS_FIELD) Collection<SparkJobStatus> jobStatus) {
    this.jobStatus = jobStatus == null ? Collections.emptyList() : ImmutableList.copyOf(jobStatus);
  }
  
  @JsonProperty(JOB_STATUS_FIELD)
  public List<SparkJobStatus> getJobStatus() {
    return jobStatus;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (!(o instanceof ExperimentRecomputeResponse))
      return false;

    ExperimentRecomputeResponse that = (ExperimentRecomputeResponse) o;

    return jobStatus != null ? jobStatus.equals(that.jobStatus) : that.jobStatus == null;

  }

  @Override
  public int hashCode() {
    return jobStatus != null ? jobStatus.hashCode() : 0;
  }

  @Override
  public String toString() {
    return "ExperimentRecomputeResponse{" +
        "jobStatus=" + jobStatus +
        '}';
  }
}
