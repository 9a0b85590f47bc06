/*
 * Describes a recurring schedule as an interval count paired with a repeat unit, plus optional
 * start and end dates kept by Trigger. The two-argument constructor leaves both dates null; all
 * fields are final and set once in the constructor.
 */
package com.ixsadex.apollo.scheduler.api;

import java.util.Date;

import javax.annotation.Nullable;

/**
 * A type of trigger that triggers events on a given interval.
 */
public class IntervalTrigger extends Trigger {
  public final Integer interval;
  public final RepeatUnit repeatUnit;

  public IntervalTrigger(Integer interval, RepeatUnit repeatUnit) {
    this(null, null, interval, repeatUnit);
  }

  public IntervalTrigger(@Nullable Date startTime,
                         @Nullable Date endTime,
                         Integer interval,
                         RepeatUnit repeatUnit) {
    super(startTime, endTime);
    this.interval = interval;
    this.repeatUnit = repeatUnit;
  }


  /**
   * Constant names are the targets of the upper-cased name conversion in IntervalTriggerFactory
   * and the keys of QuartzScheduler's unit mapping.
   */
  public enum RepeatUnit {
    SECOND, MINUTE, HOUR, DAY, WEEK, MONTH
  }

  @Override
  public String toString() {
    return "IntervalTrigger{" +
        "interval=" + interval +
        ", repeatUnit=" + repeatUnit +
        '}';
  }
}
