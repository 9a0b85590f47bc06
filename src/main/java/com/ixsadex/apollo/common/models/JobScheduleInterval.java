/*
 * Pairs a count with a repeat unit. formatInterval converts a minute count into the coarsest unit
 * that divides it exactly, and toString renders the pair as readable text.
 */
package com.ixsadex.apollo.common.models;

import com.ixsadex.apollo.common.models.jobs.config.IntervalTrigger;

/** A repeat interval: every interval repeatUnits. */
public class JobScheduleInterval {
  private static final int MINUTES_PER_HOUR = 60;
  private static final int MINUTES_PER_DAY = 24 * MINUTES_PER_HOUR;
  private static final int MINUTES_PER_WEEK = 7 * MINUTES_PER_DAY;

  private final int interval;
  private final IntervalTrigger.RepeatUnit repeatUnit;

  public JobScheduleInterval(int interval, IntervalTrigger.RepeatUnit repeatUnit) {
    this.interval = interval;
    this.repeatUnit = repeatUnit;
  }

  /**
   * Expresses a number of minutes in the largest unit that divides it: 120 gives every 2 hours,
   * 90 gives every 90 minutes, 10080 gives every week.
   */
  public static JobScheduleInterval formatInterval(int minutes) {
    // Zero and negative values skip the unit checks and fall through to minutes, so 0 stays 0
    // minutes.
    if (minutes > 0) {
      // Larger units are tested first: 2880 divides by a day but not by a week, so it gives 2 days
      // rather than 48 hours.
      if (minutes % MINUTES_PER_WEEK == 0) {
        return new JobScheduleInterval(minutes / MINUTES_PER_WEEK, IntervalTrigger.RepeatUnit.WEEK);
      }
      if (minutes % MINUTES_PER_DAY == 0) {
        return new JobScheduleInterval(minutes / MINUTES_PER_DAY, IntervalTrigger.RepeatUnit.DAY);
      }
      if (minutes % MINUTES_PER_HOUR == 0) {
        return new JobScheduleInterval(minutes / MINUTES_PER_HOUR, IntervalTrigger.RepeatUnit.HOUR);
      }
    }
    // Reached for positive values not divisible by 60, e.g. 90 gives 90 minutes.
    return new JobScheduleInterval(minutes, IntervalTrigger.RepeatUnit.MINUTE);
  }

  public int getInterval() {
    return interval;
  }

  public IntervalTrigger.RepeatUnit getRepeatUnit() {
    return repeatUnit;
  }

  @Override
  public String toString() {
    return "every " + interval + " " + repeatUnit;
  }
}
