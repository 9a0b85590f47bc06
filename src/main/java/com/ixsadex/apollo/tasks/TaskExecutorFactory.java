package com.ixsadex.apollo.tasks;

/**
 * Looks up the executor that handles a given task type string.
 */
public interface TaskExecutorFactory
{
  TaskExecutor getExecutorForTask(String taskType);
}
