/*
 * Wraps each background task so that any Throwable it throws is caught, logged and counted under
 * the task's name, then hands it to one daemon scheduled pool shared by the process; shutdown
 * stops the pool.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Singleton;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the periodic background tasks of the process on one shared scheduler. Each task has a name
 * for logs and metrics; a failing run is logged and counted, and does not cancel later runs.
 */
@Singleton
public class ScheduledRunnableComponent {
  private static final Logger LOG = LoggerFactory.getLogger(ScheduledRunnableComponent.class);

  /**
   * All tasks share these four threads, so long-running tasks can delay the start of others.
   */
  private static final int POOL_SIZE = 4;

  private final ScheduledExecutorService scheduler;
  private final MetricRegistry metricRegistry;

  @Inject
  public ScheduledRunnableComponent(MetricRegistry metricRegistry) {
    this.metricRegistry = metricRegistry;
    this.scheduler = Executors.newScheduledThreadPool(POOL_SIZE,
        new ThreadFactoryBuilder().setDaemon(true).setNameFormat("scheduled-runnable-%d").build());
  }

  public ScheduledFuture<?> scheduleAtFixedRate(String name, Runnable runnable, long initialDelay, long period, TimeUnit unit) {
    LOG.debug("Scheduling '{}' every {} {}", name, period, unit);
    // Without the guard, a thrown exception would make the executor suppress every later run of a
    // periodic task.
    return scheduler.scheduleAtFixedRate(guard(name, runnable), initialDelay, period, unit);
  }

  /**
   * The delay counts from the end of one run to the start of the next, so runs of this task never
   * overlap.
   */
  public ScheduledFuture<?> scheduleWithFixedDelay(String name, Runnable runnable, long initialDelay, long delay, TimeUnit unit) {
    LOG.debug("Scheduling '{}' with {} {} between runs", name, delay, unit);
    return scheduler.scheduleWithFixedDelay(guard(name, runnable), initialDelay, delay, unit);
  }

  public ScheduledFuture<?> scheduleOnce(String name, Runnable runnable, long delay, TimeUnit unit) {
    return scheduler.schedule(guard(name, runnable), delay, unit);
  }

  private Runnable guard(String name, Runnable runnable) {
    return () -> {
      try {
        runnable.run();
      } catch (Throwable t) {
        // The counter is created on first failure; a task named "cleanup" counts under
        // "com.ixsadex.apollo.component.ScheduledRunnableComponent.cleanup.errors".
        metricRegistry.counter(MetricRegistry.name(ScheduledRunnableComponent.class, name, "errors")).inc();
        LOG.warn("Scheduled task '" + name + "' failed", t);
      }
    };
  }

  @PreDestroy
  public void shutdown() {
    // Interrupts running tasks and drops queued ones; schedule calls after this are rejected with
    // RejectedExecutionException.
    scheduler.shutdownNow();
  }
}
