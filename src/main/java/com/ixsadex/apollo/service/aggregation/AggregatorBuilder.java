package com.ixsadex.apollo.service.aggregation;

import com.ixsadex.apollo.aggregation.AggregationType;

import org.apache.spark.api.java.JavaSparkContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstraction used to create the {@link EventAggregator} instances.
 */
public abstract class AggregatorBuilder {

  private static final Logger LOG = LoggerFactory.getLogger(AggregatorBuilder.class);

  /**
   * Create an instance of the aggregator and configure it. Catches exceptions
   * and quietly returns null.
   * @return aggregator instance, or null if there was any problem with creating it.
   */
  public EventAggregator build(AggregationType aggregationType, JavaSparkContext sc) {
    try {
      EventAggregator aggregator = newInstance(aggregationType, sc);
      return aggregator;
    } catch (Exception | Error e) {
      LOG.warn("Error creating aggregator " + this, e);
      return null;
    }
  }

  /**
   * This method handles the logic specific to configuration and building
   * the event aggregator.
   */
  public abstract EventAggregator newInstance(AggregationType aggregationType, JavaSparkContext sc);

  /**
   * Used in toString and in AggregatorFactory's class map, which lets an aggregator be looked up
   * by its class name.
   */
  public abstract Class<? extends EventAggregator> getAggregatorClass();

  /**
   * Get the short name for this aggregator. This should be unique.
   * @return aggregator name.
   */
  public abstract String getName();

  @Override
  public String toString() {
    return "AggregatorBuilder [name='" + getName() + "', aggregatorClass=" + getAggregatorClass() + "]";
  }

}
