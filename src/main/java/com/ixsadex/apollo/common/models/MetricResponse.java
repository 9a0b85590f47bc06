/*
 * Immutable holder for either a metric registry or a map of named metrics, plus rendering options.
 * The constructor fills defaults for missing options, and after that each getter returns its
 * setting unchanged.
 */
package com.ixsadex.apollo.common.models;

import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A metrics response body: either a whole registry or a map of named metrics, plus how to
 * render them (units, samples, pretty printing). Written by MetricResponseWriter.
 */
public class MetricResponse {
  private final MetricRegistry metricRegistry;
  /**
   * May be null, and is stored without a copy.
   */
  private final Map<String, Metric> metricsList;
  private final boolean pretty;
  private final TimeUnit rateUnit;
  private final TimeUnit durationUnit;
  private final boolean showSamples;

  public MetricResponse(MetricRegistry metricRegistry, Map<String, Metric> metricsList, Boolean pretty,
                        TimeUnit rateUnit, TimeUnit durationUnit, boolean showSamples) {
    this.metricRegistry = metricRegistry;
    this.metricsList = metricsList;
    // A null Boolean means not pretty. It is unboxed only when non-null, so null never throws
    // here.
    this.pretty = pretty != null && pretty;
    // Both time units default to seconds when null.
    this.rateUnit = rateUnit == null ? TimeUnit.SECONDS : rateUnit;
    this.durationUnit = durationUnit == null ? TimeUnit.SECONDS : durationUnit;
    // A primitive flag, so it needs no default.
    this.showSamples = showSamples;
  }

  public MetricRegistry getMetricRegistry() {
    return metricRegistry;
  }

  public Map<String, Metric> getMetricsList() {
    return metricsList;
  }

  public boolean isPretty() {
    return pretty;
  }

  public TimeUnit getRateUnit() {
    return rateUnit;
  }

  public TimeUnit getDurationUnit() {
    return durationUnit;
  }

  public boolean isShowSamples() {
    return showSamples;
  }
}
