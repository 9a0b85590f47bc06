package com.ixsadex.apollo.metrics;

import com.ixsadex.apollo.supervisor.FusionProcess;

/**
 * Reports metrics for one service process, given its pid and state.
 */
public interface ServiceInstanceMetricReporter {

  /**
   * Writes metrics in one or more locations
   */
  void reportMetrics(int pid, FusionProcess.State state);
}
