/*
 * Aggregation function that keeps approximate top-value counts per field in StreamSummary
 * sketches, stored in the accumulator's stats. merge copies a few identity fields once and offers
 * the values of every other field into that field's sketch. combine folds the sketches of one
 * accumulator into another. finishCombine replaces each field's values with its top 20 items and
 * writes their counts into a matching counts field.
 */
package com.ixsadex.apollo.service.aggregation.aggregators;

import com.clearspring.analytics.stream.Counter;
import com.clearspring.analytics.stream.StreamSummary;
import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationFunctionBase;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.graphs.FieldUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class EMFunction extends AggregationFunctionBase implements Serializable {

  protected EMFunction(FunctionSpec spec, AggregationType aggregationType) {
    super(spec, aggregationType);
  }

  @Override
  public Aggregatable map(Aggregatable value) {

    return super.map(value);
  }

  @Override
  public Aggregatable merge(Aggregatable accumulator, Aggregatable value) {
      // Identity fields come from the first value that has them, and later values never overwrite
      // them.
      copyValues(accumulator, value, true, "entity_id_s", "entity_type_s", "grouping_key_s", "query_orig_s");
      mergeValues(accumulator, value);
      return accumulator;
  }

  /**
   * Copies a field only when the value has it and the accumulator does not. With single set, just
   * the first value is kept; otherwise all values are added.
   */
  private void copyValues(Aggregatable accumulator, Aggregatable value, boolean single, String...fields) {
    for (String field : fields) {
      List<Object> values = value.getFieldValues(field);
      if (!values.isEmpty()) {
        if (accumulator.getFieldValues(field).isEmpty()) {
          if (single) {
            accumulator.setField(field, values.get(0));
          } else {
            accumulator.addFields(field, values);
          }
        }
      }
    }
  }

  /**
   * Identity, id, timestamp and count fields that mergeValues must not turn into sketches.
   */
  private static final List<String> skipFields = Arrays.asList("entity_id_s", "entity_type_s", "id", "grouping_key_s",
      "session_start_time_tdt", "query_orig_s", "aggr_count_i", "timestamp_tdt", "timestamp_dt");

  private void mergeValues(Aggregatable accumulator, Aggregatable value) {
    for (String field : value.getFieldNames()) {
      if (skipFields.contains(field)) {
        continue;
      }
      if (field.startsWith("_counts_")) {
        continue;
      }
      List<Object> values = value.getFieldValues(field);
      if (values.isEmpty()) {
        continue;
      }
      // Counts are used only when they line up one to one with the values. For example, values [a,
      // b] with _counts_ [3, 1] offer a with count 3 and b with count 1. A missing or mismatched
      // counts list counts each value once.
      List<Object> counts = value.getFieldValues("_counts_" + field);
      if (counts.isEmpty() || counts.size() != values.size()) { // assume 1 unless specified
        counts = null;
      }
      StreamSummary<Object> ss = (StreamSummary<Object>)getStatsValue(accumulator, null, field, false);
      if (ss == null) {
        // Each field's sketch holds at most 100 distinct items, so its top lists are approximate
        // once a field has more distinct values.
        ss = new StreamSummary<>(100);
        setStatsValue(accumulator, null, field, ss, false);
      }
      for (int i = 0; i < values.size(); i++) {
        Object v = values.get(i);
        int count = 1;
        if (counts != null) {
          count = ((Number)counts.get(i)).intValue();
        }
        ss.offer(String.valueOf(v), count);
      }
    }
  }

  @Override
  public Aggregatable combine(Aggregatable accumulator1, Aggregatable accumulator2) {
    Map<String, Object> statsMap1 = getStatsMap(accumulator1, null, false);
    Map<String, Object> statsMap2 = getStatsMap(accumulator2, null, false);
    if (statsMap2 == null) {
      return accumulator1;
    }
    for (Map.Entry<String, Object> e : statsMap2.entrySet()) {
      StreamSummary<Object> ss2 = (StreamSummary<Object>)e.getValue();
      StreamSummary<Object> ss1 = statsMap1 == null ? null : (StreamSummary<Object>)statsMap1.get(e.getKey());
      if (ss1 == null) {
        if (ss2 != null) {
          setStatsValue(accumulator1, null, e.getKey(), ss2, false);
        }
      } else {
        if (ss2 != null) {
          // Replays every counter of the second sketch into the first, casting each count to int.
          // Fields found only in the second accumulator reuse its sketch object directly.
          for (Counter c : ss2.topK(ss2.getCapacity())) {
            ss1.offer(c.getItem(), (int) c.getCount());
          }
        }
      }
    }
    return accumulator1;
  }

  @Override
  public Aggregatable finishCombine(Aggregatable result) {
    Map<String, Object> statsMap = getStatsMap(result, null, false);
    if (statsMap == null) {
      return result;
    }
    clearStats(result, null, false);
    for (Map.Entry<String, Object> e : statsMap.entrySet()) {
      String fieldName = e.getKey();
      String countsFieldName = FieldUtils.getCountsFieldName(fieldName);
      StreamSummary<Object> ss = (StreamSummary<Object>) statsMap.get(fieldName);
      if (ss == null) {
        continue; // shouldn't happen
      }
      // Old values are removed first, so the result holds only the top items.
      result.removeFields(fieldName);
      result.removeFields(countsFieldName);
      // Only the 20 most frequent items are kept, and each item is paired by position with its
      // count in the counts field.
      for (Counter c : ss.topK(20)) {
        result.addField(fieldName, c.getItem());
        result.addField(countsFieldName, c.getCount());
      }
    }
    return result;
  }
}
