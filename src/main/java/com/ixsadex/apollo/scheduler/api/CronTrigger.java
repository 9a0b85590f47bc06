package com.ixsadex.apollo.scheduler.api;

import java.util.Date;

import javax.annotation.Nullable;

/**
 * A type of trigger that triggers events on cron-like expressions
 *
 * Format of this cron-like expression follows the quartz framework definition
 */
public class CronTrigger extends Trigger {
  /**
   * The expression is not validated here. QuartzScheduler parses it only at register time and
   * reports a bad expression as a SchedulerException.
   */
  public final String cronExpression;

  /**
   * No start or end time, so the scheduler's defaults apply.
   */
  public CronTrigger(String cronExpression) {
    this(null, null, cronExpression);
  }

  public CronTrigger(@Nullable Date startTime, @Nullable Date endTime, String cronExpression) {
    super(startTime, endTime);
    this.cronExpression = cronExpression;
  }

  @Override
  public String toString() {
    return "CronTrigger{" +
        "cronExpression='" + cronExpression + '\'' +
        '}';
  }
}
