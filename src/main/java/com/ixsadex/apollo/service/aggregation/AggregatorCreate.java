/*
 * Builds the starting accumulator for a key in a Spark combine step: it copies the grouping fields
 * from the first value into a new map, stores the grouping key, runs the init script, then merges
 * the first value in.
 */
package com.ixsadex.apollo.service.aggregation;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.MapAggregatable;

import java.io.Serializable;

import org.apache.spark.api.java.function.Function;

/**
 * Create the initial value for the key.
 */
public class AggregatorCreate implements Function<Aggregatable, Aggregatable>, Serializable {

  private EventAggregator eventAggregator;

  public AggregatorCreate(EventAggregator eventAggregator) {
    this.eventAggregator = eventAggregator;
  }

  @Override
  public Aggregatable call(Aggregatable v1) throws Exception {
    if (v1 == null) return null;

    eventAggregator.getCombineAccumulatorCount().add(1);
    eventAggregator.getCombineMergeCount().add(1);

    Aggregatable accumulator = new MapAggregatable();
    // Only the grouping fields are copied here, and the first value itself is folded in by the
    // merge call at the end.
    eventAggregator.copyFields(accumulator, v1, eventAggregator.aggregationType.groupingFields);

    String groupingKey = eventAggregator.createGroupingKey(accumulator);
    if (groupingKey != null) {
      accumulator.setField("grouping_key_s", groupingKey);
    }
    eventAggregator.callScript("initScript", accumulator, null, groupingKey);

    return eventAggregator.getMergeFunction().call(accumulator, v1);
  }

}
