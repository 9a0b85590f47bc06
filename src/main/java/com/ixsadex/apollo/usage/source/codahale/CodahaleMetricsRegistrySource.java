/*
 * Exposes the counters in the shared usage registry as a local metrics source. Each getMetrics
 * call walks the registry's current metrics and keeps only Counter instances. Each count becomes a
 * MetricValue: a rate when the name ends with the rate suffix, otherwise a gauge.
 */
package com.ixsadex.apollo.usage.source.codahale;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Counting;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.MetricValue;
import com.ixsadex.apollo.usage.source.LocalMetricsSource;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

@Singleton
@AutoBindSingleton(
    baseClass = LocalMetricsSource.class,
    multiple = true
)
public class CodahaleMetricsRegistrySource implements LocalMetricsSource {

  private final MetricRegistry metricRegistry;

  @Inject
  public CodahaleMetricsRegistrySource(UsageMetricRegistry usageMetricRegistry) {
    // Reads the registry held by the UsageMetricRegistry singleton, so counters added there show
    // up in each later getMetrics call.
    metricRegistry = usageMetricRegistry.getMetricRegistry();
  }

  @Override
  public List<MetricValue> getMetrics() {
    final List<MetricValue> res = new ArrayList<>();

    final Map<String, Metric> metrics = metricRegistry.getMetrics();

    for (Map.Entry<String, Metric> entry : metrics.entrySet()) {
      String name = entry.getKey();
      Metric metric = entry.getValue();

      // Meters, histograms, timers and gauges are skipped, and so are not reported.
      if (metric instanceof Counter) { // TODO: Handle other metrics...
        long count = ((Counting)metric).getCount();

        final MetricValue metricValue;
        // For example, a counter "uploads.rate" with count 5 becomes a rate of 5, while
        // "uploads.total" becomes a gauge.
        if (name.endsWith(UsageMetricRegistry.METRIC_RATE_SUFFIX)) {
          metricValue = MetricValue.rate(name, count);
        } else {
          metricValue = MetricValue.gauge(name, count);
        }
        res.add(metricValue);
      }
    }

    return res;
  }
}
