package com.ixsadex.apollo.scheduler.api;

import java.util.Date;

/**
 * A trigger controls when an associated task is executed.
 */
public abstract class Trigger {
  /**
   * Null means no bound. The scheduler sets start and end only when they are non-null.
   */
  public final Date startTime;
  public final Date endTime;

  public Trigger(Date startTime, Date endTime) {
    this.startTime = startTime;
    this.endTime = endTime;
  }

}
