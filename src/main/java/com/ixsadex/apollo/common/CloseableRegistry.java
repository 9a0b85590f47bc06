package com.ixsadex.apollo.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide list of resources to release at shutdown. Registered resources are closed in
 * reverse order of registration by closeAll, which a JVM shutdown hook also runs.
 */
public class CloseableRegistry {
  private static final Logger LOG = LoggerFactory.getLogger(CloseableRegistry.class);

  private static final List<AutoCloseable> CLOSEABLES = Collections.synchronizedList(new ArrayList<>());

  private static final ScheduledExecutorService DELAYED_CLOSER = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "closeable-registry-delayed-close");
    t.setDaemon(true);
    return t;
  });

  static {
    Runtime.getRuntime().addShutdownHook(new Thread(CloseableRegistry::closeAll, "closeable-registry-shutdown"));
  }

  private CloseableRegistry() {
  }

  public static <T extends AutoCloseable> T register(T closeable) {
    if (closeable != null) {
      CLOSEABLES.add(closeable);
    }
    return closeable;
  }

  /**
   * Closes a resource that may still be in use (e.g. a client just evicted from a cache) after a
   * grace period, and forgets it.
   */
  public static void close(AutoCloseable closeable, int delay, TimeUnit unit) {
    if (closeable == null) {
      return;
    }
    CLOSEABLES.remove(closeable);
    DELAYED_CLOSER.schedule(() -> closeQuietly(closeable), delay, unit);
  }

  /** Closes and forgets all registered resources, most recently registered first. */
  public static void closeAll() {
    List<AutoCloseable> toClose;
    synchronized (CLOSEABLES) {
      toClose = new ArrayList<>(CLOSEABLES);
      CLOSEABLES.clear();
    }
    Collections.reverse(toClose);
    for (AutoCloseable closeable : toClose) {
      closeQuietly(closeable);
    }
  }

  private static void closeQuietly(AutoCloseable closeable) {
    try {
      closeable.close();
    } catch (Exception e) {
      LOG.warn("Error closing " + closeable, e);
    }
  }
}
