package com.ixsadex.apollo.scheduler.api;

import java.io.Closeable;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

/**
 * Simple scheduler for running tasks.
 */
public interface Scheduler extends Closeable {

  /**
   * Register a task that is associated with one or more triggers. If this job has already been
   * registered with the scheduler, it should be removed and then replaced with the new trigger
   * information.
   */
  void register(String jobId, Runnable task, List<Trigger> triggers) throws SchedulerException;

  /**
   * Register a task that is associated with a single trigger. If this job has already been
   * registered with the scheduler, it should be removed and then replaced with the new trigger
   * information.
   *
   * Delegates to {@link #register(String, Runnable, List)}
   */
  default void register(String jobId, Runnable task, Trigger trigger) throws SchedulerException {
    // A null trigger becomes a one-element list holding null rather than an empty list.
    register(jobId, task, Collections.singletonList(trigger));
  }

  /**
   * Get the next time this job will run if it exists. If the job has no triggers,
   * should return {@link Optional#empty()}.
   */
  Optional<Date> getNextRunTime(String jobId) throws SchedulerException;

  /**
   * Unregister an existing job
   *
   * @param jobId Unique ID of the job to delete. Should be a no-op if the job is not scheduled.
   */
  void unregister(String jobId) throws SchedulerException;

  /**
   * Exception thrown in this class
   */
  class SchedulerException extends Exception {
    public SchedulerException(String message) {
      super(message);
    }

    /**
     * Keeps the underlying cause so the caller can see why the scheduler failed.
     */
    public SchedulerException(String message, Throwable cause) {
      super(message, cause);
    }
  }

}
