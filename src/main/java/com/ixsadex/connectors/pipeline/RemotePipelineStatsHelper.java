package com.ixsadex.connectors.pipeline;

import com.ixsadex.connectors.metrics.ConnectorMetrics;

import java.util.Map;

/**
 * Adds the counters a remote index pipeline reports for a batch (e.g.
 * "stage.tika::t1.status.processed" = 12) to the connector's metrics, so a job's stage
 * statistics include the work done remotely. Counters may come at the top level of the stats or
 * in a nested "counters" map; non-numeric entries are ignored.
 */
public class RemotePipelineStatsHelper {

  private final ConnectorMetrics metrics;

  public RemotePipelineStatsHelper(ConnectorMetrics metrics) {
    this.metrics = metrics;
  }

  public void processCounters(Map<String, Object> stats) {
    if (stats == null || metrics == null) {
      return;
    }
    for (Map.Entry<String, Object> e : stats.entrySet()) {
      Object value = e.getValue();
      if (value instanceof Number) {
        long count = ((Number) value).longValue();
        if (count != 0) {
          metrics.counter(e.getKey()).inc(count);
        }
      } else if ("counters".equals(e.getKey()) && value instanceof Map) {
        @SuppressWarnings("unchecked")
        Map<String, Object> nested = (Map<String, Object>) value;
        processCounters(nested);
      }
    }
  }
}
