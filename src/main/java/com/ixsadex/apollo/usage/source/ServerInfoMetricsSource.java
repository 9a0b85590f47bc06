/*
 * Describes the running process itself, using configuration and JVM properties and contacting no
 * other service, as a fixed list of seven gauges. Unlike the other sources shown, it implements
 * MetricsSource rather than ClusterMetricsSource and has no auto-binding annotation.
 */
package com.ixsadex.apollo.usage.source;

import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.MetricValue;
import com.ixsadex.apollo.component.ConfigurationComponent;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Produces metrics for the versions of the product (local only)
 * 
 */
@Singleton
public class ServerInfoMetricsSource implements MetricsSource {
    private final ConfigurationComponent config;

    @Inject
    public ServerInfoMetricsSource(ConfigurationComponent config) {
        this.config = config;
    }

    @Override
    public List<MetricValue> getMetrics() {
        List<MetricValue> res = new ArrayList<>();
        res.add(MetricValue.gauge("product", "apollo"));
        res.add(MetricValue.gauge("current_product_version", config.getAppVersion()));
        res.add(MetricValue.gauge("git_sha", config.getGitCommit()));
        res.add(MetricValue.gauge("build_number", config.getBuildNumber()));
        // Name and architecture are combined in the form "name (arch)". The Java version line
        // below adds the vendor the same way.
        res.add(MetricValue.gauge("os_version", System.getProperty("os.name") + " (" + System.getProperty("os.arch") + ")"));
        res.add(MetricValue.gauge("java_version", System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")"));
        // The core count is converted to a string, so it is reported as text rather than as a
        // number.
        res.add(MetricValue.gauge("num_cpu_cores", Integer.toString(Runtime.getRuntime().availableProcessors())));
        return res;
    }
}
