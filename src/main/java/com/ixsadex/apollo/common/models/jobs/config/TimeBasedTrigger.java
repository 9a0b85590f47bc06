package com.ixsadex.apollo.common.models.jobs.config;

/**
 * A trigger that fires at points in time, as opposed to after other jobs.
 */
public abstract class TimeBasedTrigger extends JobTriggerConfig {

  protected TimeBasedTrigger(Boolean enabled) {
    super(enabled);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TimeBasedTrigger && super.equals(o);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }

  @Override
  public String toString() {
    return super.toString();
  }
}
