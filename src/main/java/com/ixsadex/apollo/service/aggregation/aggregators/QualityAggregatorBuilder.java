/*
 * Registers the quality builder among the bound AggregatorBuilder singletons; for each requested
 * aggregation type it creates a QualityAggregator named by getName.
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
public class QualityAggregatorBuilder extends AggregatorBuilder {
  @Override
  public EventAggregator newInstance(AggregationType type, JavaSparkContext sc) {
    // getName supplies quality, which becomes the aggregator's own name.
    return new QualityAggregator(getName(), type, sc);
  }

  @Override
  public Class<? extends EventAggregator> getAggregatorClass() {
    return QualityAggregator.class;
  }

  @Override
  public String getName() {
    return "quality";
  }
}
