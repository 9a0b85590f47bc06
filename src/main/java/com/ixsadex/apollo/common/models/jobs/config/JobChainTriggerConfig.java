/*
 * Triggers a job from the outcome of another job instead of from time, under the JSON type name
 * "job". The other job is held as a plain string and the outcome as a TriggerType; equality adds
 * both to the enabled flag and type compared by JobTriggerConfig.
 */
package com.ixsadex.apollo.common.models.jobs.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Objects;

/**
 * Runs a job when another job (named by its resource, e.g. "spark:my-job") finishes with the
 * given outcome.
 */
@JsonTypeName(JobChainTriggerConfig.TYPE)
public class JobChainTriggerConfig extends JobTriggerConfig {
  public static final String TYPE = "job";

  public enum TriggerType {
    ON_SUCCESS, ON_FAILURE, ON_SUCCESS_OR_FAILURE
  }

  private final TriggerType triggerType;
  private final String otherJob;

  @JsonCreator
  public JobChainTriggerConfig(@JsonProperty("enabled") Boolean enabled,
                               @JsonProperty("triggerType") TriggerType triggerType,
                               @JsonProperty("otherJob") String otherJob) {
    super(enabled);
    // A missing triggerType defaults to ON_SUCCESS, so JSON {"type":"job","otherJob":"spark:a"}
    // yields an enabled ON_SUCCESS trigger, and getTriggerType never returns null.
    this.triggerType = triggerType == null ? TriggerType.ON_SUCCESS : triggerType;
    // otherJob is stored as given and may be null.
    this.otherJob = otherJob;
  }

  @Override
  public String getType() {
    return TYPE;
  }

  @JsonProperty("triggerType")
  public TriggerType getTriggerType() {
    return triggerType;
  }

  @JsonProperty("otherJob")
  public String getOtherJob() {
    return otherJob;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof JobChainTriggerConfig)) return false;
    if (!super.equals(o)) return false;
    JobChainTriggerConfig that = (JobChainTriggerConfig) o;
    return triggerType == that.triggerType && Objects.equals(otherJob, that.otherJob);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), triggerType, otherJob);
  }

  @Override
  public String toString() {
    return "JobChainTriggerConfig{enabled=" + isEnabled() + ", triggerType=" + triggerType + ", otherJob='" + otherJob + "'}";
  }
}
