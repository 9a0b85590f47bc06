/*
 * A Guice module that owns one MetricRegistry and binds it, together with a new
 * HealthCheckRegistry, for injection. configure() fills the registry with JVM gauge sets, each
 * under its own name prefix. It then starts a JMX reporter over the registry and a thread that
 * samples memory into histograms. Because metric names must be unique in a MetricRegistry, calling
 * configure() a second time on the same module would hit names that are already registered.
 */
package com.ixsadex.apollo.service.metrics;

import com.codahale.metrics.JmxReporter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.MetricSet;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.codahale.metrics.jvm.BufferPoolMetricSet;
import com.codahale.metrics.jvm.CachedThreadStatesGaugeSet;
import com.codahale.metrics.jvm.ClassLoadingGaugeSet;
import com.codahale.metrics.jvm.FileDescriptorRatioGauge;
import com.codahale.metrics.jvm.GarbageCollectorMetricSet;
import com.codahale.metrics.jvm.MemoryUsageGaugeSet;
import com.google.inject.Binder;
import com.google.inject.Module;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class CodaHaleMetricsModule implements Module {

    /**
     * The same instance is bound in configure() and returned by getRegistry(), so code outside the
     * injector reads and writes the same metrics.
     */
    private final MetricRegistry registry = new MetricRegistry();


    public MetricRegistry getRegistry() {
        return registry;
    }

    @Override
    public void configure(Binder binder) {

        binder.bind(MetricRegistry.class).toInstance(registry);

        final HealthCheckRegistry healthCheckRegistry = new HealthCheckRegistry();
        binder.bind(HealthCheckRegistry.class).toInstance(healthCheckRegistry);

        // Each name in the set gets the prefix and a dot, so "heap.used" becomes "mem.heap.used".
        registry.registerAll(withPrefix("mem", new MemoryUsageGaugeSet()));
        // Thread states are cached for five seconds, so reading several thread gauges together
        // costs one thread dump rather than one per gauge.
        registry.registerAll(withPrefix("thread", new CachedThreadStatesGaugeSet(5, TimeUnit.SECONDS)));
        registry.registerAll(withPrefix("gc", new GarbageCollectorMetricSet()));
        // A single gauge is registered directly under a full name, so it needs no prefix.
        registry.register("file-descriptor.ratio", new FileDescriptorRatioGauge());
        registry.registerAll(withPrefix("buffer-pool", new BufferPoolMetricSet(ManagementFactory.getPlatformMBeanServer())));
        registry.registerAll(withPrefix("classes", new ClassLoadingGaugeSet()));

        // The reporter publishes every metric in the registry over JMX, including metrics
        // registered after it starts.
        final JmxReporter reporter = JmxReporter.forRegistry(registry).build();
        reporter.start();

        // Samples JVM memory usage into histograms once a minute
        final JVMMeterHistograms jvmMeterThread = new JVMMeterHistograms(registry, ManagementFactory.getMemoryMXBean(), 1, TimeUnit.MINUTES);
        jvmMeterThread.start();
    }

    /**
     * Copies the set's entries into a new map once. Metrics added to the source set later are not
     * seen, and the returned set always serves this fixed map.
     */
    private MetricSet withPrefix(String prefix, MetricSet metricSet) {
        final Map<String,Metric> m = new HashMap<>();
        for (Map.Entry<String,Metric> stringMetricEntry : metricSet.getMetrics().entrySet()) {
            m.put(prefix + "." + stringMetricEntry.getKey(), stringMetricEntry.getValue());
        }
        return new MetricSet() {
            @Override
            public Map<String, Metric> getMetrics() {
                return m;
            }
        };
    }
}
