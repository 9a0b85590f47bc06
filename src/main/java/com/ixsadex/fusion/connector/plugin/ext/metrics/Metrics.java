package com.ixsadex.fusion.connector.plugin.ext.metrics;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Allows plugins to send metrics to a Fusion metric system.
 * Note that counter metric names should be globally unique:
 *   to prevent collisions prepend the pipeline ID, connector ID, etc to the metric name on the plugin side
 * Do not put any sensitive information in metric names,
 *   or if you must, obfuscate it first.
 */
public interface Metrics {
  /**
   * Increments a counter metric by 1 unit.
   * @param name the name of the metric. should be globally unique.
   */
  public void counterInc(final String name);
  /**
   * Increments a counter metric by specified units.
   * @param name the name of the metric. should be globally unique.
   * @param val the number of units to increment the counter. Can be negative.
   */
  public void counterInc(final String name, final long val);
  /**
   * Decrements a counter metric by 1 unit.
   * @param name the name of the metric. should be globally unique.
   */
  public void counterDec(final String name);
  /**
   * Decrements a counter metric by specified units.
   * @param name the name of the metric. should be globally unique.
   * @param val the number of units to decrement the counter. Can be negative.
   */
  public void counterDec(final String name, final long val);
  /**
   * Registers a single timer measurement.
   * Performing this operation to a metric that does not exist will create it.
   * @param name name of metric
   * @param value value of timer
   * @param timeUnit time unit of timer
   */
  public void time(final String name, final long value, final TimeUnit timeUnit);
  /**
   * Get the count of the counter metric.
   * @param name the name of the metric. should be globally unique.
   * @return the count of the counter metric.
   */
  public long counterGetCount(final String name);
  /**
   * @return All counter metrics.
   */
  public Map<String, CounterMetric> counterGetAll();

  /**
   * @return All timer metrics.
   */
  public Map<String, TimerMetric> timerGetAll();

  /**
   * Registers an event occurrence in a meter metric.
   * @param name the name of the metric
   */
  public void meterMark(final String name);
  /**
   * Registers one or more event occurrence in a meter metric.
   * @param name the name of the metric
   * @param val the number of occurrences
   */
  public void meterMark(final String name, final long val);

  /**
   * Nested in an interface, so this class is implicitly public and static. It is an immutable
   * snapshot of a timer's count and the registry's mean rate.
   */
  class TimerMetric {
    private final double meanRate;
    private final long count;
    public double getMeanRate() {
      return meanRate;
    }
    public long getCount() {
      return count;
    }
    @JsonCreator
    public TimerMetric(@JsonProperty("count") final long count,
                       @JsonProperty("meanRate")final double meanRate) {
      this.count = count;
      this.meanRate = meanRate;
    }
  }

  /**
   * Immutable snapshot of one counter's value. Like TimerMetric, it is implicitly public and
   * static.
   */
  class CounterMetric {
    private final long count;
    /**
     * Lets Jackson build the object from {"count":..}; the property name matches getCount.
     */
    @JsonCreator
    public CounterMetric(@JsonProperty("count") final long count) {
      this.count = count;
    }
    public long getCount() {
      return count;
    }
  }
}
