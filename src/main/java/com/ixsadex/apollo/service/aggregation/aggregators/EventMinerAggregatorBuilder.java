/*
 * Registers the em builder as one of several bound AggregatorBuilder singletons; for each
 * requested aggregation type it creates an EventMinerAggregator named by getName.
 */
package com.ixsadex.apollo.service.aggregation.aggregators;

import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.service.aggregation.Aggregator;
import com.ixsadex.apollo.service.aggregation.AggregatorBuilder;
import com.ixsadex.apollo.service.aggregation.EventAggregator;
import com.netflix.governator.annotations.AutoBindSingleton;

import org.apache.spark.api.java.JavaSparkContext;

@Aggregator
@AutoBindSingleton(baseClass = AggregatorBuilder.class, multiple = true)
public class EventMinerAggregatorBuilder extends AggregatorBuilder {

  @Override
  public String getName() {
    return "em";
  }

  @Override
  public EventAggregator newInstance(AggregationType type, JavaSparkContext sc) {
    // The instance takes the builder name em as its own name, the same name as the extra function
    // spec it adds.
    return new EventMinerAggregator(getName(), type, sc);
  }

  @Override
  public Class<? extends EventAggregator> getAggregatorClass() {
    return EventMinerAggregator.class;
  }
}
