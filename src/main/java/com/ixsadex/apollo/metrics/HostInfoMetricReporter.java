package com.ixsadex.apollo.metrics;

/**
 * Reports metrics for the host the agent runs on.
 */
public interface HostInfoMetricReporter {

  /**
   * Writes metrics in one or more locations
   */
  void report();
}
