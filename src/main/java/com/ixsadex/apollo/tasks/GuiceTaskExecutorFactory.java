/*
 * Resolves a task type string to an executor through an injected map of factories, which is keyed
 * by type.
 */
package com.ixsadex.apollo.tasks;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.inject.Inject;

public class GuiceTaskExecutorFactory implements TaskExecutorFactory
{
  private final Map<String, TaskExecutor.Factory<? extends TaskExecutor>> executorFactories;

  @Inject
  public GuiceTaskExecutorFactory(Map<String, TaskExecutor.Factory<? extends TaskExecutor>> executorFactories)
  {
    // Copied into an immutable map, so later changes to the injected map don't affect lookups.
    this.executorFactories = ImmutableMap.copyOf(executorFactories);
  }

  @Override
  public TaskExecutor getExecutorForTask(String type)
  {
    return executorFactories.get(type).create();
  }
}
