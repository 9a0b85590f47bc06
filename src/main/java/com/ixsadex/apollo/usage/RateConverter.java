package com.ixsadex.apollo.usage;

import com.ixsadex.apollo.common.models.MetricValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns cumulative counters into rates per second: each call compares a counter with its value
 * at the previous call. The first call for a counter, or a counter that went down (a restart),
 * gives 0.
 */
public class RateConverter {
  private final Map<String, long[]> last = new HashMap<>();

  public synchronized Double convertToRate(MetricValue metric) {
    long now = System.currentTimeMillis();
    long value = ((Number) metric.getValue()).longValue();
    long[] previous = last.put(metric.getName(), new long[] {value, now});
    if (previous == null || value < previous[0] || now <= previous[1]) {
      return 0.0;
    }
    return (value - previous[0]) * 1000.0 / (now - previous[1]);
  }
}
