/*
 * Holds the scheduler service's nine error types as public constants, codes 0 to 8, each built
 * through the private register helper.
 */
package com.ixsadex.apollo.service.scheduler;

import com.ixsadex.apollo.common.error.ErrorType;

/**
 * Errors of the scheduler service. Each entry registers a numeric code under the SCHED component when the class loads.
 */
public class SchedulerErrors {

  public static final String COMPONENT = "SCHED";

  /**
   * Code 0 is the catch-all for scheduler failures that no other entry covers.
   */
  public static final ErrorType Unknown =
      register(0, "An unknown scheduler error occurred");

  public static final ErrorType Quartz =
      register(1, "Error in the Quartz scheduler");

  public static final ErrorType ScheduleGet =
      register(2, "Could not read the schedule");

  public static final ErrorType ScheduleAdd =
      register(3, "Could not add the schedule");

  public static final ErrorType ScheduleUpdate =
      register(4, "Could not update the schedule");

  public static final ErrorType ScheduleDelete =
      register(5, "Could not delete the schedule");

  public static final ErrorType ScheduleExecute =
      register(6, "Could not execute the scheduled call");

  public static final ErrorType Deserialize =
      register(7, "Could not deserialize the schedule");

  public static final ErrorType Suspended =
      register(8, "The scheduler is suspended");

  /**
   * Static fields initialize in textual order, so ErrorType receives the codes 0 through 8 in
   * sequence.
   */
  private static ErrorType register(int code, String message) {
    return ErrorType.register(COMPONENT, code, message);
  }
}
