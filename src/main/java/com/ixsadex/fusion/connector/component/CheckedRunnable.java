package com.ixsadex.fusion.connector.component;

/**
 * A task that may throw a checked exception.
 */
@FunctionalInterface
public interface CheckedRunnable {
  void run() throws Exception;
}
