/*
 * Curator retry policy with exponential backoff whose limits come from system properties, and
 * which records each retry decision in a metrics registry. Each allowRetry call increments exactly
 * one of two counters, so their sum equals the number of decisions made.
 */
package com.ixsadex.fusion.service.module;

import com.codahale.metrics.MetricRegistry;

import javax.inject.Inject;

import org.apache.curator.RetrySleeper;
import org.apache.curator.retry.BoundedExponentialBackoffRetry;

public class InstrumentedBoundedExponentialBackoffRetry extends BoundedExponentialBackoffRetry {
  private final MetricRegistry metricRegistry;

  private static final String CURATOR_ZK_BASE_SLEEP_MS = "curator.base.sleep.ms";
  private static final String CURATOR_ZK_MAX_SLEEP_MS = "curator.max.sleep.ms";
  private static final String CURATOR_ZK_MAX_RETRIES = "curator.max.retries";

  @Inject
  public InstrumentedBoundedExponentialBackoffRetry(MetricRegistry metricRegistry) {
    // Defaults are a 1000 ms base sleep, at most 30000 ms per sleep, and up to 29 retries; the
    // properties are read on every construction.
    super(
      Integer.parseInt(System.getProperty(CURATOR_ZK_BASE_SLEEP_MS, "1000")),
      Integer.parseInt(System.getProperty(CURATOR_ZK_MAX_SLEEP_MS, "30000")),
      Integer.parseInt(System.getProperty(CURATOR_ZK_MAX_RETRIES, "29"))
    );
    this.metricRegistry = metricRegistry;
  }

  @Override
  public boolean allowRetry(int retryCount, long elapsedTimeMs, RetrySleeper sleeper) {
    // The parent decides and this override only records the outcome; with the default limit, a
    // retryCount of 29 yields false and a fail count.
    boolean shouldRetry = super.allowRetry(retryCount, elapsedTimeMs, sleeper);
    if (shouldRetry) {
      metricRegistry.counter("curator.op.retry").inc();
    } else {
      metricRegistry.counter("curator.op.fail").inc();
    }
    return shouldRetry;
  }
}
