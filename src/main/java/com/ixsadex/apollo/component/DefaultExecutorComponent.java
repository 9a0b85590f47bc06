/*
 * Builds ThreadPoolExecutors with daemon threads that log uncaught exceptions, optionally wraps
 * them in a Dropwizard InstrumentedExecutorService, and returns them as Guava listening executors.
 * The getOrCreate methods cache pools by name, while the new methods build a fresh pool on each
 * call. Every pool from Builder.build is recorded, so shutdown can stop pools whether or not they
 * are named.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.InstrumentedExecutorService;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread pools with daemon threads, named after the given format and measured in the metric
 * registry. Every pool made here is shut down with the component.
 */
@Singleton
public class DefaultExecutorComponent implements ExecutorComponent {
  private static final Logger LOG = LoggerFactory.getLogger(DefaultExecutorComponent.class);

  private final MetricRegistry metricRegistry;
  /**
   * The first pool created for a name wins: a later getOrCreate call with the same name returns
   * that pool even if it asks for another kind or thread count.
   */
  private final Map<String, ListeningExecutorService> namedPools = new ConcurrentHashMap<>();
  /**
   * Copy-on-write, so shutdown iterates a snapshot while other threads may still add pools through
   * build.
   */
  private final List<ExecutorService> allPools = new CopyOnWriteArrayList<>();

  @Inject
  public DefaultExecutorComponent(MetricRegistry metricRegistry) {
    this.metricRegistry = metricRegistry;
  }

  public Builder newBuilder() {
    return new Builder();
  }

  @Override
  public ListeningExecutorService getOrCreateCachedThreadPool(String name) {
    // computeIfAbsent gives concurrent callers with the same name one shared pool; "indexer"
    // becomes the format "indexer-%d", so the threads are named indexer-0, indexer-1 and so on.
    return namedPools.computeIfAbsent(name, n -> newCachedThreadPool(nameFormat(n)));
  }

  @Override
  public ListeningExecutorService getOrCreateFixedThreadPool(int threads, String name) {
    return namedPools.computeIfAbsent(name, n -> newFixedThreadPool(threads, nameFormat(n)));
  }

  @Override
  public ListeningExecutorService newFixedThreadPool(int threads, String nameFormat) {
    return newBuilder().setCorePoolSize(threads).setMaximumPoolSize(threads)
        .setWorkQueue(new LinkedBlockingQueue<>()).setThreadNameFormat(nameFormat).build();
  }

  @Override
  public ListeningExecutorService newCachedThreadPool(String nameFormat) {
    // A SynchronousQueue holds no tasks, so each submission reuses an idle thread or starts a new
    // one; threads idle for 60 seconds end.
    return newBuilder().setCorePoolSize(0).setMaximumPoolSize(Integer.MAX_VALUE)
        .setKeepAliveTime(60, TimeUnit.SECONDS).setWorkQueue(new SynchronousQueue<>())
        .setThreadNameFormat(nameFormat).build();
  }

  private static String nameFormat(String name) {
    // "fetch-%d" is kept as it is, while "fetch" becomes "fetch-%d".
    return name.contains("%d") ? name : name + "-%d";
  }

  @PreDestroy
  public void shutdown() {
    // shutdownNow interrupts running tasks and drops queued ones; the pools are not awaited.
    for (ExecutorService pool : allPools) {
      pool.shutdownNow();
    }
    allPools.clear();
    namedPools.clear();
  }

  /**
   * Settings of one ThreadPoolExecutor. Unset values give a single-thread pool with an unbounded
   * queue.
   */
  public class Builder {
    private int corePoolSize = 1;
    private int maximumPoolSize = 1;
    private long keepAliveTime = 60;
    private TimeUnit keepAliveUnit = TimeUnit.SECONDS;
    private BlockingQueue<Runnable> workQueue;
    private String threadNameFormat = "pool-%d";
    private String threadPoolName;
    private boolean withMetrics = true;

    public Builder setCorePoolSize(int corePoolSize) {
      this.corePoolSize = corePoolSize;
      return this;
    }

    public Builder setMaximumPoolSize(int maximumPoolSize) {
      this.maximumPoolSize = maximumPoolSize;
      return this;
    }

    public Builder setKeepAliveTime(long keepAliveTime, TimeUnit unit) {
      this.keepAliveTime = keepAliveTime;
      this.keepAliveUnit = unit;
      return this;
    }

    public Builder setWorkQueue(BlockingQueue<Runnable> workQueue) {
      this.workQueue = workQueue;
      return this;
    }

    public Builder setThreadNameFormat(String threadNameFormat) {
      this.threadNameFormat = threadNameFormat;
      return this;
    }

    /** The name of the pool's metrics; defaults to the thread name format without "%d". */
    public Builder setThreadPoolName(String threadPoolName) {
      this.threadPoolName = threadPoolName;
      return this;
    }

    public Builder setWithMetrics(boolean withMetrics) {
      this.withMetrics = withMetrics;
      return this;
    }

    public ListeningExecutorService build() {
      // The maximum is raised to the core size, because ThreadPoolExecutor rejects a maximum below
      // the core size: core 4 with maximum 1 builds a pool of 4. With the default unbounded queue,
      // threads beyond the core size are never started.
      ThreadPoolExecutor executor = new ThreadPoolExecutor(corePoolSize, Math.max(corePoolSize, maximumPoolSize),
          keepAliveTime, keepAliveUnit, workQueue != null ? workQueue : new LinkedBlockingQueue<>(),
          new ThreadFactoryBuilder().setDaemon(true).setNameFormat(threadNameFormat)
              .setUncaughtExceptionHandler((t, e) -> LOG.error("Uncaught exception in thread " + t.getName(), e))
              .build());
      ExecutorService pool = executor;
      if (withMetrics) {
        // Without a pool name, "indexer-%d" gives the metric prefix "executor.indexer", and the
        // default "pool-%d" gives "executor.pool".
        String name = threadPoolName != null ? threadPoolName : threadNameFormat.replace("-%d", "").replace("%d", "");
        pool = new InstrumentedExecutorService(executor, metricRegistry, MetricRegistry.name("executor", name));
      }
      ListeningExecutorService listening = MoreExecutors.listeningDecorator(pool);
      // Pools built directly through newBuilder are tracked here as well, so shutdown stops them
      // too.
      allPools.add(listening);
      return listening;
    }
  }
}
