/*
 * Spark flat-map step that runs each input record through the composite function's map step and
 * emits it only if the result is non-null. It counts inputs and emitted records on the aggregator.
 */
package com.ixsadex.apollo.service.aggregation;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.CompositeFunction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.spark.api.java.function.FlatMapFunction;

/**
 * Apply the composite function's map step to each input, dropping null results.
 */
public class AggregatorMap implements FlatMapFunction<Aggregatable, Aggregatable>, Serializable {

  private EventAggregator eventAggregator;

  CompositeFunction compositeFunction;

  public AggregatorMap(EventAggregator eventAggregator) {
    this.eventAggregator = eventAggregator;
  }

  @Override
  public Iterator<Aggregatable> call(Aggregatable aggregatable) throws Exception {
    // The function is fetched on the first call and cached in this instance, so later calls reuse
    // it.
    if (compositeFunction == null) compositeFunction = eventAggregator.getCompositeFunction();
    eventAggregator.getInputCount().add(1);
    aggregatable = compositeFunction.map(aggregatable);
    // An empty iterator drops the record.
    List<Aggregatable> result = new ArrayList<>(1);
    if (aggregatable != null) {
      eventAggregator.getMapOutputCount().add(1);
      result.add(aggregatable);
    }
    return result.iterator();
  }
}
