package com.ixsadex.apollo.jobs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * State of a job. READY means it is not running; SUCCESS, FAILED and ABORTED end a run. JSON
 * carries the lower-case name ("running"), and reading accepts any case.
 */
public enum JobState {
  READY, RUNNING, PAUSED, SUCCESS, FAILED, ABORTED;

  /** True when a run in this state has finished. */
  public boolean isTerminal() {
    return this == SUCCESS || this == FAILED || this == ABORTED;
  }

  @JsonValue
  public String toJson() {
    return name().toLowerCase();
  }

  @JsonCreator
  public static JobState fromJson(String value) {
    return valueOf(value.trim().toUpperCase());
  }
}
