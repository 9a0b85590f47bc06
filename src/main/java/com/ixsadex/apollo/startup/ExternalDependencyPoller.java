package com.ixsadex.apollo.startup;

import com.google.common.base.Optional;

import java.io.Closeable;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls for dependencies that live outside this process (a Solr cluster, a service...). Each
 * watcher is called at a fixed delay until it returns a present value; that value is then marked
 * ready in the {@link DependencyManager} and the watcher stops. Exceptions count as "not yet".
 */
@Singleton
public class ExternalDependencyPoller implements Closeable {
  private static final Logger log = LoggerFactory.getLogger(ExternalDependencyPoller.class);

  private final DependencyManager dependencyManager;
  private final ScheduledExecutorService executor;

  @Inject
  public ExternalDependencyPoller(DependencyManager dependencyManager) {
    this.dependencyManager = dependencyManager;
    this.executor = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "external-dependency-poller");
      t.setDaemon(true);
      return t;
    });
  }

  public void watch(Callable<? extends Optional<?>> watcher, int period, TimeUnit unit) {
    Poll poll = new Poll(watcher);
    poll.future = executor.scheduleWithFixedDelay(poll, 0, period, unit);
  }

  private class Poll implements Runnable {
    private final Callable<? extends Optional<?>> watcher;
    private volatile ScheduledFuture<?> future;
    private boolean done = false;

    Poll(Callable<? extends Optional<?>> watcher) {
      this.watcher = watcher;
    }

    @Override
    public void run() {
      if (done) {
        // The first run came before the future was stored; stop now.
        future.cancel(false);
        return;
      }
      try {
        Optional<?> result = watcher.call();
        if (result != null && result.isPresent()) {
          done = true;
          log.info("External dependency available: {}", result.get());
          dependencyManager.isReady(result.get());
          if (future != null) {
            future.cancel(false);
          }
        }
      } catch (Exception e) {
        log.warn("Polling {} failed, will retry: {}", watcher, e.toString());
      }
    }
  }

  @PreDestroy
  @Override
  public void close() {
    executor.shutdownNow();
  }
}
