/*
 * Presents the part of a parent MetricRegistry under one prefix as a registry of its own. Every
 * create, register and remove call adds the prefix with MetricRegistry.name and forwards to the
 * parent, so the view keeps no metrics itself. Reads go the other way: they scan the parent's map,
 * keep keys starting with "prefix.", and strip that part. Each typed getter, getNames and
 * removeMatching is built on getMetrics, so each reflects the parent at the moment of the call.
 */
package com.ixsadex.apollo.pipeline;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.MetricSet;
import com.codahale.metrics.Timer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A prefixed window onto another registry. Metrics made or registered here live in the parent
 * registry under "prefix.name"; the getters list only the parent's metrics under the prefix, by
 * their names without it.
 */
public class MetricRegistryView extends MetricRegistry {
  private final MetricRegistry parent;
  private final String prefix;

  public MetricRegistryView(MetricRegistry parent, String prefix) {
    this.parent = parent;
    this.prefix = prefix;
  }

  public MetricRegistry getParent() {
    return parent;
  }

  public String getPrefix() {
    return prefix;
  }

  private String full(String name) {
    // MetricRegistry.name joins its parts with dots. Prefix "stage.a" and name "count" give
    // "stage.a.count" in the parent.
    return MetricRegistry.name(prefix, name);
  }

  @Override
  public <T extends Metric> T register(String name, T metric) throws IllegalArgumentException {
    return parent.register(full(name), metric);
  }

  @Override
  public void registerAll(MetricSet metrics) throws IllegalArgumentException {
    for (Map.Entry<String, Metric> entry : metrics.getMetrics().entrySet()) {
      if (entry.getValue() instanceof MetricSet) {
        // A nested set is registered through a view whose prefix includes the set's key. For
        // example, set "jvm" holding "heap" ends up as "prefix.jvm.heap" in the parent.
        new MetricRegistryView(parent, full(entry.getKey())).registerAll((MetricSet) entry.getValue());
      } else {
        register(entry.getKey(), entry.getValue());
      }
    }
  }

  @Override
  public Counter counter(String name) {
    return parent.counter(full(name));
  }

  @Override
  public Counter counter(String name, MetricSupplier<Counter> supplier) {
    return parent.counter(full(name), supplier);
  }

  @Override
  public Histogram histogram(String name) {
    return parent.histogram(full(name));
  }

  @Override
  public Histogram histogram(String name, MetricSupplier<Histogram> supplier) {
    return parent.histogram(full(name), supplier);
  }

  @Override
  public Meter meter(String name) {
    return parent.meter(full(name));
  }

  @Override
  public Meter meter(String name, MetricSupplier<Meter> supplier) {
    return parent.meter(full(name), supplier);
  }

  @Override
  public Timer timer(String name) {
    return parent.timer(full(name));
  }

  @Override
  public Timer timer(String name, MetricSupplier<Timer> supplier) {
    return parent.timer(full(name), supplier);
  }

  @Override
  public Gauge gauge(String name, MetricSupplier<Gauge> supplier) {
    return parent.gauge(full(name), supplier);
  }

  @Override
  public boolean remove(String name) {
    return parent.remove(full(name));
  }

  @Override
  public void removeMatching(MetricFilter filter) {
    // The filter sees stripped names, and remove adds the prefix back, so only metrics under this
    // view can be removed. The loop runs over the copy that getMetrics returns, not over the
    // parent's map.
    for (Map.Entry<String, Metric> entry : getMetrics().entrySet()) {
      if (filter.matches(entry.getKey(), entry.getValue())) {
        remove(entry.getKey());
      }
    }
  }

  @Override
  public SortedSet<String> getNames() {
    // Builds a fresh sorted copy of the stripped names on each call.
    return Collections.unmodifiableSortedSet(new TreeSet<>(getMetrics().keySet()));
  }

  @Override
  public Map<String, Metric> getMetrics() {
    // The trailing dot keeps "stage.ab.x" out of a view with prefix "stage.a". For
    // "stage.a.count", the substring leaves "count".
    String start = prefix + ".";
    // A fresh map is filled on each call, so metrics registered later do not show up in a result
    // already returned.
    Map<String, Metric> metrics = new HashMap<>();
    for (Map.Entry<String, Metric> entry : parent.getMetrics().entrySet()) {
      if (entry.getKey().startsWith(start)) {
        metrics.put(entry.getKey().substring(start.length()), entry.getValue());
      }
    }
    return Collections.unmodifiableMap(metrics);
  }

  @Override
  public SortedMap<String, Gauge> getGauges(MetricFilter filter) {
    return select(Gauge.class, filter);
  }

  @Override
  public SortedMap<String, Counter> getCounters(MetricFilter filter) {
    return select(Counter.class, filter);
  }

  @Override
  public SortedMap<String, Histogram> getHistograms(MetricFilter filter) {
    return select(Histogram.class, filter);
  }

  @Override
  public SortedMap<String, Meter> getMeters(MetricFilter filter) {
    return select(Meter.class, filter);
  }

  @Override
  public SortedMap<String, Timer> getTimers(MetricFilter filter) {
    return select(Timer.class, filter);
  }

  @SuppressWarnings("unchecked")
  private <T extends Metric> SortedMap<String, T> select(Class<T> type, MetricFilter filter) {
    // The TreeMap gives the name order that the SortedMap return type promises.
    SortedMap<String, T> selected = new TreeMap<>();
    for (Map.Entry<String, Metric> entry : getMetrics().entrySet()) {
      // The isInstance check runs before the cast below, so every value put into the map is of
      // type T.
      if (type.isInstance(entry.getValue()) && filter.matches(entry.getKey(), entry.getValue())) {
        selected.put(entry.getKey(), (T) entry.getValue());
      }
    }
    return Collections.unmodifiableSortedMap(selected);
  }
}
