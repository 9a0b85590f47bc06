/*
 * Holds the job configuration a job must match, built from JSON by Jackson through the annotated
 * constructor.
 */
package com.ixsadex.apollo.orchestrator.constraints;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.models.jobs.config.JobConfig;

import java.util.List;

/**
 * A job must have the given schedule configuration.
 */
public class EnsureJobScheduleConstraint extends Constraint {
  /**
   * The value getType returns, naming this constraint kind.
   */
  public static final String TYPE = "ensure-schedule";

  private final JobConfig jobConfig;

  @JsonCreator
  public EnsureJobScheduleConstraint(@JsonProperty("id") String id,
                                     @JsonProperty("queryParams") List<QueryParam> queryParams,
                                     @JsonProperty("jobConfig") JobConfig jobConfig) {
    super(id, queryParams);
    // The config is kept as given, without a copy or null check.
    this.jobConfig = jobConfig;
  }

  @Override
  public String getType() {
    return TYPE;
  }

  @JsonProperty("jobConfig")
  public JobConfig getJobConfig() {
    return jobConfig;
  }

  @Override
  public String toString() {
    // Only the id and config appear; query params do not.
    return "EnsureJobScheduleConstraint{id=" + getId() + ", jobConfig=" + jobConfig + "}";
  }
}
