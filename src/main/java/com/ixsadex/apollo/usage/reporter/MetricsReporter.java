package com.ixsadex.apollo.usage.reporter;

import com.ixsadex.apollo.common.models.MetricValue;

import java.util.List;

/**
 * Sends usage metrics somewhere (a log, a usage service...).
 */
public interface MetricsReporter {
  void report(List<MetricValue> metrics);
}
