/*
 * A time-based trigger that repeats a job every interval units of RepeatUnit, read from and
 * written to JSON under the type name "interval". Its equality first defers to the superclass
 * chain, which checks the enabled flag and the type, and then compares interval, unit and start
 * time.
 */
package com.ixsadex.apollo.common.models.jobs.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * Runs a job every interval time units, starting at startTime (or now, when absent).
 */
@JsonTypeName(IntervalTrigger.TYPE)
public class IntervalTrigger extends TimeBasedTrigger {
  public static final String TYPE = "interval";

  /** Written in JSON in lower case ("hour"); read in any case. */
  public enum RepeatUnit {
    MINUTE, HOUR, DAY, WEEK, MONTH;

    @JsonCreator
    public static RepeatUnit fromString(String value) {
      // Trims and upper-cases with Locale.ROOT so " Hour " reads as HOUR whatever the default
      // locale; a null stays null, and an unknown word such as "year" makes valueOf throw
      // IllegalArgumentException.
      return value == null ? null : RepeatUnit.valueOf(value.trim().toUpperCase(Locale.ROOT));
    }

    @JsonValue
    @Override
    public String toString() {
      // The lower-case name is the JSON form, so HOUR is written as "hour" and reads back through
      // fromString.
      return name().toLowerCase(Locale.ROOT);
    }
  }

  private final int interval;
  private final RepeatUnit timeUnit;
  private final Date startTime;

  @JsonCreator
  public IntervalTrigger(@JsonProperty("enabled") Boolean enabled,
                         @JsonProperty("interval") int interval,
                         @JsonProperty("repeatUnit") RepeatUnit timeUnit,
                         @JsonProperty("startTime") Date startTime) {
    super(enabled);
    this.interval = interval;
    this.timeUnit = timeUnit;
    // The values are stored as given; a null startTime is kept as null.
    this.startTime = startTime;
  }

  @Override
  public String getType() {
    return TYPE;
  }

  @JsonProperty("interval")
  public int getInterval() {
    return interval;
  }

  @JsonProperty("repeatUnit")
  public RepeatUnit getTimeUnit() {
    return timeUnit;
  }

  @JsonProperty("startTime")
  public Date getStartTime() {
    return startTime;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof IntervalTrigger)) return false;
    if (!super.equals(o)) return false;
    IntervalTrigger that = (IntervalTrigger) o;
    return interval == that.interval && timeUnit == that.timeUnit && Objects.equals(startTime, that.startTime);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), interval, timeUnit, startTime);
  }

  @Override
  public String toString() {
    return "IntervalTrigger{enabled=" + isEnabled() + ", interval=" + interval + ", repeatUnit=" + timeUnit
        + ", startTime=" + startTime + "}";
  }
}
