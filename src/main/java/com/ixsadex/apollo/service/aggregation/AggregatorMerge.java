package com.ixsadex.apollo.service.aggregation;

import com.ixsadex.apollo.aggregation.Aggregatable;

import java.io.Serializable;

import org.apache.spark.api.java.function.Function2;

/**
 * Merge a value into the accumulator held in v1, running the start script first.
 * Returns null when there is no accumulator.
 */
public class AggregatorMerge implements Function2<Aggregatable, Aggregatable, Aggregatable>, Serializable {

  private EventAggregator eventAggregator;

  public AggregatorMerge(EventAggregator eventAggregator) {
    this.eventAggregator = eventAggregator;
  }

  @Override
  public Aggregatable call(Aggregatable v1, Aggregatable v2) throws Exception {
    // With no accumulator the incoming value is dropped and the result stays null.
    if (v1 == null) return null;
    // The start script runs before every merge and sees both the accumulator and the incoming
    // value.
    eventAggregator.callScript("startScript", v1, v2, (String)v1.getFirstFieldValue("grouping_key_s"));
    eventAggregator.getCombineMergeCount().add(1);
    return eventAggregator.getCompositeFunction().merge(v1, v2);
  }

}
