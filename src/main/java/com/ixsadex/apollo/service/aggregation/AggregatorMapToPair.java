package com.ixsadex.apollo.service.aggregation;

import com.ixsadex.apollo.aggregation.Aggregatable;

import java.io.Serializable;

import org.apache.spark.api.java.function.PairFunction;

import scala.Tuple2;

/**
 * Map an aggregatable to a (key,value) tuple, where the key is the grouping key.
 * Create the grouping key if it does not exist.
 */
public class AggregatorMapToPair implements PairFunction<Aggregatable, String, Aggregatable>, Serializable {

  private EventAggregator eventAggregator;

  public AggregatorMapToPair(EventAggregator eventAggregator) {
    this.eventAggregator = eventAggregator;
  }

  @Override
  public Tuple2<String, Aggregatable> call(Aggregatable aggregatable) throws Exception {
    // A key already on the record is reused, so records keyed earlier keep their key.
    String key = (String)aggregatable.getFirstFieldValue("grouping_key_s");
    if (key == null) {
      key = eventAggregator.createGroupingKey(aggregatable);
      if (key == null) {
        // Records whose key cannot be built all share this one key. They are aggregated together
        // rather than dropped.
        key = "invalid_grouping_key";
      }
      aggregatable.setField("grouping_key_s", key);
    }
    return new Tuple2<>(key, aggregatable);
  }
}
