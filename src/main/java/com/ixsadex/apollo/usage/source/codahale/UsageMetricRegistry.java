/*
 * Holds one MetricRegistry, created empty when the singleton is built and handed out for both
 * registering and reading usage metrics.
 */
package com.ixsadex.apollo.usage.source.codahale;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Singleton;

import javax.inject.Inject;

@Singleton
public class UsageMetricRegistry {

    /**
     * Counter names ending with this suffix are reported as rates rather than gauges.
     */
    public static final String METRIC_RATE_SUFFIX = "rate";

    private final MetricRegistry metricRegistry;

    @Inject
    public UsageMetricRegistry() {
        this.metricRegistry = new MetricRegistry();
    }

    public MetricRegistry getMetricRegistry() {
        return metricRegistry;
    }
}
