/*
 * Forwards plugin metric calls to a shared Codahale MetricRegistry. The registry creates a
 * counter, timer or meter the first time a name is used and returns that same metric on later
 * calls. Timers recorded through time() get an internal suffix, which timerGetAll removes again.
 * The two getAll methods copy the current values into new maps.
 */
package com.ixsadex.fusion.connector.plugin.ext.metrics;

import com.codahale.metrics.MetricRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class DefaultMetrics implements Metrics {

  private final MetricRegistry registry;
  /**
   * Appended to timer names by time(), so time("fetch", 5, MILLISECONDS) updates the registry
   * timer "fetch.time".
   */
  final private static String INTERNAL_TIMER_SUFFIX = ".time";

  @Inject
  public DefaultMetrics(MetricRegistry metricRegistry) {
    registry = metricRegistry;
  }

  @Override
  public void counterInc(String name) {
    registry.counter(name).inc();
  }

  @Override
  public void counterInc(String name, long val) {
    registry.counter(name).inc(val);
  }

  @Override
  public void counterDec(String name) {
    registry.counter(name).dec();
  }

  @Override
  public void counterDec(String name, long val) {
    registry.counter(name).dec(val);
  }

  @Override
  public void time(String name, long value, TimeUnit timeUnit) {
    registry.timer(name + INTERNAL_TIMER_SUFFIX).update(value, timeUnit);
  }

  @Override
  public long counterGetCount(String name) {
    return registry.counter(name).getCount();
  }

  @Override
  public Map<String, CounterMetric> counterGetAll() {
    final Map<String, CounterMetric> counters = new HashMap<String, CounterMetric>();
    // Copies each count as it is at this moment, so later increments do not change the returned
    // map.
    registry.getCounters().forEach((key , value) -> {
      CounterMetric metric = counters.put(key, new CounterMetric(value.getCount()));
    });
    return counters;
  }


  @Override
  public Map<String, TimerMetric> timerGetAll() {
    final Map<String, TimerMetric> counters = new HashMap<String, TimerMetric>();
    registry.getTimers().forEach((key , value) -> {
      // Strip the internal suffix added by time()
      String name = key.endsWith(INTERNAL_TIMER_SUFFIX)
        ? key.substring(0, key.length() - INTERNAL_TIMER_SUFFIX.length())
        : key;
      // The registry timer "fetch.time" is reported as "fetch", and timers whose names lack the
      // suffix keep their names. The mean rate is events per second as computed by the registry.
      TimerMetric metric =
        counters.put(
          name,
                        new TimerMetric(value.getCount(), value.getMeanRate() ));
    });
    return counters;
  }

  @Override
  public void meterMark(String name) {
    registry.meter(name).mark();
  }

  @Override
  public void meterMark(String name, long val) {
    registry.meter(name).mark(val);
  }
}
