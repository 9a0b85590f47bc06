package com.ixsadex.fusion.connector.component;

import java.util.function.Predicate;

/**
 * Runs a task again when it fails, as the connector's retry configuration allows.
 */
public interface Retryer {

  /**
   * Runs the task until it succeeds or no retry is left; the last failure is rethrown unchecked.
   */
  void run(CheckedRunnable runnable);

  /**
   * Also retries failures that match the predicate.
   */
  Retryer withRetryOn(Predicate<Throwable> throwablePredicate);
}
