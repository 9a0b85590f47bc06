package com.ixsadex.apollo.tasks;

import com.ixsadex.apollo.common.models.Task;

/**
 * One executor per task type: getRunnable builds the job, and isAuthorized gates it.
 */
public interface TaskExecutor<T extends Task>
{
  Runnable getRunnable(T task);

  boolean isAuthorized(T task);

  @FunctionalInterface
  interface Factory<T extends TaskExecutor>
  {
    T create();
  }
}
