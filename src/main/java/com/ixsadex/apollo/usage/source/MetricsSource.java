package com.ixsadex.apollo.usage.source;

import com.ixsadex.apollo.common.models.MetricValue;

import java.util.List;

/**
 * Something that reports usage metrics.
 */
public interface MetricsSource {
  List<MetricValue> getMetrics();
}
