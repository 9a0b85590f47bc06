/*
 * Base of all trigger configs: Jackson reads the "type" property to pick CronTrigger,
 * IntervalTrigger or JobChainTriggerConfig, and because of EXISTING_PROPERTY the type is written
 * from getType rather than added by Jackson. Unknown properties are ignored on read. Subclasses
 * compare their own fields after calling super.equals, which compares enabled and type.
 */
package com.ixsadex.apollo.common.models.jobs.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Objects;

/**
 * When a job runs: on a schedule (cron, interval) or after another job (job chain). The "type"
 * property selects the subclass. A trigger without "enabled" is enabled.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(name = CronTrigger.TYPE, value = CronTrigger.class),
    @JsonSubTypes.Type(name = IntervalTrigger.TYPE, value = IntervalTrigger.class),
    @JsonSubTypes.Type(name = JobChainTriggerConfig.TYPE, value = JobChainTriggerConfig.class)
})
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class JobTriggerConfig {
  private final boolean enabled;

  protected JobTriggerConfig(Boolean enabled) {
    // A missing enabled is read as true, so {"type":"interval"} gives an enabled trigger.
    this.enabled = enabled == null || enabled;
  }

  @JsonProperty("type")
  public abstract String getType();

  @JsonProperty("enabled")
  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof JobTriggerConfig)) return false;
    JobTriggerConfig that = (JobTriggerConfig) o;
    // Comparing getType() keeps instances of different subclasses unequal even when both enabled
    // flags match.
    return enabled == that.enabled && Objects.equals(getType(), that.getType());
  }

  @Override
  public int hashCode() {
    return Objects.hash(enabled, getType());
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{type='" + getType() + "', enabled=" + enabled + "}";
  }
}
