package com.ixsadex.apollo.service.aggregation;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.CompositeFunction;

import java.io.Serializable;

import org.apache.spark.api.java.function.Function2;

/**
 * Combine aggregatables which have the same key into a single output
 * aggregatable. If either value is null, return the other value.
 */
public class AggregatorCombine implements Function2<Aggregatable, Aggregatable, Aggregatable>, Serializable {

  private EventAggregator eventAggregator;

  CompositeFunction compositeFunction;

  public AggregatorCombine(EventAggregator eventAggregator) {
    this.eventAggregator = eventAggregator;
  }

  @Override
  public Aggregatable call(Aggregatable v1, Aggregatable v2) throws Exception {
    // Resolved on the first call and cached, so later calls on this instance skip the lookup.
    if (compositeFunction == null) compositeFunction = eventAggregator.getCompositeFunction();
    if (v1 == null) return v2;
    if (v2 == null) return v1;
    // Counted only when both sides are present. Null pass-through calls are not counted.
    eventAggregator.getCombineCombineCount().add(1);
    return compositeFunction.combine(v1, v2);
  }

}
