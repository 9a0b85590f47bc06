/*
 * Carries a job's scheduling settings: the resource it belongs to, an enabled flag, a list of
 * triggers and whether the config is the default one. Absent JSON values are normalised in the
 * constructor, and any JSON key it does not know is kept in additionalProperties and written back
 * at the top level, so such keys survive a read and write. The two factory methods build a stored
 * config and the default one; equality covers all of these, including the extra keys.
 */
package com.ixsadex.apollo.common.models.jobs.config;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.names.FusionResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The scheduling configuration of one job: whether it is enabled and its triggers. A job that
 * has no stored configuration gets the default one (enabled, no triggers, isDefault true).
 */
public class JobConfig {
  private final FusionResource jobResource;
  private final boolean enabled;
  private final List<JobTriggerConfig> triggers;
  private final boolean isDefault;
  private final Map<String, Object> additionalProperties = new LinkedHashMap<>();

  @JsonCreator
  public JobConfig(@JsonProperty("resource") FusionResource jobResource,
                   @JsonProperty("enabled") Boolean enabled,
                   @JsonProperty("triggers") List<JobTriggerConfig> triggers,
                   @JsonProperty("default") Boolean isDefault) {
    this.jobResource = jobResource;
    // A null enabled counts as true and a null default as false, so a JSON object with only
    // "resource" is an enabled, non-default config.
    this.enabled = enabled == null || enabled;
    // The list is copied, so later changes to the caller's list do not reach this config, but
    // getTriggers returns this copy itself and changes to it do.
    this.triggers = triggers == null ? new ArrayList<>() : new ArrayList<>(triggers);
    this.isDefault = isDefault != null && isDefault;
  }

  public static JobConfig createJobConfig(FusionResource jobResource, boolean enabled, List<? extends JobTriggerConfig> triggers) {
    // Always marks the config as non-default; a null trigger list becomes an empty one in the
    // constructor.
    return new JobConfig(jobResource, enabled, triggers == null ? null : new ArrayList<>(triggers), false);
  }

  public static JobConfig createDefaultJobConfig(FusionResource jobResource) {
    return new JobConfig(jobResource, true, Collections.emptyList(), true);
  }

  @JsonProperty("resource")
  public FusionResource getJobResource() {
    return jobResource;
  }

  @JsonProperty("enabled")
  public boolean isEnabled() {
    return enabled;
  }

  @JsonProperty("triggers")
  public List<JobTriggerConfig> getTriggers() {
    return triggers;
  }

  @JsonProperty("default")
  public boolean isDefault() {
    return isDefault;
  }

  @JsonAnyGetter
  public Map<String, Object> getAdditionalProperties() {
    return additionalProperties;
  }

  @JsonAnySetter
  public void setAdditionalProperty(String key, Object value) {
    additionalProperties.put(key, value);
  }

  @JsonIgnore
  public String getId() {
    return jobResource == null ? null : jobResource.getSimpleName();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof JobConfig)) return false;
    JobConfig that = (JobConfig) o;
    return enabled == that.enabled && isDefault == that.isDefault && Objects.equals(jobResource, that.jobResource)
        && Objects.equals(triggers, that.triggers) && Objects.equals(additionalProperties, that.additionalProperties);
  }

  @Override
  public int hashCode() {
    return Objects.hash(jobResource, enabled, triggers, isDefault, additionalProperties);
  }

  @Override
  public String toString() {
    return "JobConfig{resource=" + jobResource + ", enabled=" + enabled + ", triggers=" + triggers
        + ", default=" + isDefault + ", " + additionalProperties + "}";
  }
}
