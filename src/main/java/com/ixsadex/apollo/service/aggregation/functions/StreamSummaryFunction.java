/*
 * Implements two streaming aggregations chosen by spec.type: "topk" keeps approximate most
 * frequent values in a StreamSummary, and "cardinality" estimates distinct counts with a
 * HyperLogLog. map and merge feed event values into a sketch stored under targetStatField and
 * create the sketch on first use. combine folds one accumulator's sketch into another's.
 * finishCombine, or the mapper path, turns the sketch into plain result fields and clears the
 * stats. The error and k parameters read in the constructor set the HyperLogLog accuracy and how
 * many items are reported, and any other type passes its input through unchanged.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.clearspring.analytics.stream.Counter;
import com.clearspring.analytics.stream.StreamSummary;
import com.clearspring.analytics.stream.cardinality.CardinalityMergeException;
import com.clearspring.analytics.stream.cardinality.HyperLogLog;
import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationFunctionBase;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;

import java.util.List;

public class StreamSummaryFunction extends AggregationFunctionBase {
  public static final String F_TOPK = "topk";
  public static final String F_CARDINALITY = "cardinality";

  public static final String SP_ERROR = "error";
  public static final double DEFAULT_STD_ERROR = 0.01;
  public static final int DEFAULT_TOP_K = 10;
  public static final String SP_K = "k";

  private int topK = DEFAULT_TOP_K;
  private double hllStddev = DEFAULT_STD_ERROR;

  public StreamSummaryFunction(FunctionSpec spec, AggregationType aggregationType) {
    super(spec, aggregationType);

    // 1 percent by default
    Number n = getNumericParam(SP_ERROR);
    if (n != null) {
      double d = n.doubleValue();
      // A supplied error must be greater than 0.0001 or construction fails; for example, 0.05
      // becomes the HyperLogLog standard error, while 0.00005 throws.
      if (d > 0.0001) {
        hllStddev = d;
      } else {
        throw new RuntimeException("error " + d + " must be > 0.0001");
      }
    }

    n = getNumericParam(SP_K);
    if (n == null) {
      topK = DEFAULT_TOP_K;
    } else {
      // intValue truncates, so k = 2.9 gives 2, and 0.5 becomes 0, which falls back to 10 just
      // like an absent or negative k.
      int cnt = n.intValue();
      if (cnt > 0) {
        topK = cnt;
      } else {
        topK = DEFAULT_TOP_K;
      }
    }
  }

  public Aggregatable map(Aggregatable event) {
    switch (spec.type) {
      case F_TOPK:
        // A null accumulator means values are read from, and the sketch is stored according to,
        // the event alone.
        return topk(null, event);
      case F_CARDINALITY:
        return cardinality(null, event);
      default:
        return event;
    }
  }

  @Override
  public Aggregatable merge(Aggregatable accumulator, Aggregatable event) {
    switch (spec.type) {
      case F_TOPK:
        return topk(accumulator, event);
      case F_CARDINALITY:
        return cardinality(accumulator, event);
      default:
        return accumulator;
    }
  }

  public Aggregatable combine(Aggregatable accumulator1, Aggregatable accumulator2) {
    switch (spec.type) {
      case F_TOPK:
        // Unlike merge, combine works on two partial results and returns accumulator1 after
        // changing it in place.
        return topk_combine(accumulator1, accumulator2);
      case F_CARDINALITY:
        return cardinality_combine(accumulator1, accumulator2);
      default:
        return accumulator1;
    }
  }

  public Aggregatable topk_combine(Aggregatable accumulator1, Aggregatable accumulator2) {

    // combines two topk aggregations
    @SuppressWarnings("unchecked")
    StreamSummary<Object> ss1 = (StreamSummary<Object>) getStatsValue(accumulator1, null, targetStatField, false);
    @SuppressWarnings("unchecked")
    StreamSummary<Object> ss2 = (StreamSummary<Object>) getStatsValue(accumulator2, null, targetStatField, false);

    // When only accumulator2 has a sketch, that sketch is stored into accumulator1 through
    // setStatsValue.
    if (ss1 == null) {
      // ss1 is null, no work to do, use ss2 if non-null
      if (ss2 != null)
        setStatsValue(accumulator1, null, targetStatField, ss2, false);
    } else if (ss2 != null) {
      // add stuff in ss2 into ss1
      for (Counter c : ss2.topK(ss2.getCapacity())) {
        ss1.offer(c.getItem(), (int) c.getCount());
      }
    }
    return accumulator1;
  }

  public Aggregatable cardinality_combine(Aggregatable accumulator1, Aggregatable accumulator2) {

    // combines two cardinality aggregations
    HyperLogLog hll1 = (HyperLogLog) getStatsValue(accumulator1, null, targetStatField, false);
    HyperLogLog hll2 = (HyperLogLog) getStatsValue(accumulator2, null, targetStatField, false);

    if (hll1 == null) {
      // hll1 is null, no work to do, use hll2 if non-null
      if (hll2 != null)
        setStatsValue(accumulator1, null, targetStatField, hll2, false);
    } else if (hll2 != null) {
      // add stuff in hll2 into hll1
      try {
        // Merging can fail for incompatible sketches; spec.type then becomes "noop", so every
        // later map, merge, combine and finishCombine on this spec takes the default branch.
        hll1.addAll(hll2);
      } catch (CardinalityMergeException cme) {
        LOG.warn("Cardinality combine exception, disabling + " + spec, cme);
        spec.type = "noop";
      }
    }
    return accumulator1;
  }

  public Aggregatable cardinality(Aggregatable result, Aggregatable event) {

    List<String> values = getStringValues(result, event, inputFromEvent);
    // With no input values, no sketch is created, and the mapper path returns the event unchanged.
    if (values.isEmpty()) {
      return (spec.mapper) ? event : result;
    }

    HyperLogLog hll = (HyperLogLog) getStatsValue(result, event, targetStatField, outputToEvent);
    // The sketch is created lazily on the first non-empty batch, using the configured standard
    // error.
    if (hll == null) {
      hll = new HyperLogLog(hllStddev);
      setStatsValue(result, event, targetStatField, hll, outputToEvent);
    }

    for (Object o : values) {
      hll.offer(o);
    }

    // In mapper mode, or when output goes to the event, the estimate is written to the event
    // straight away instead of waiting for finishCombine.
    if (spec.mapper || outputToEvent) {
      cardinality_finish(event);
    }

    return (spec.mapper) ? event : result;
  }

  public Aggregatable topk(Aggregatable result, Aggregatable event) {
    List<Object> values = getValues(result, event, inputFromEvent);
    if (values.isEmpty()) {
      return (spec.mapper) ? event : result;
    }

    @SuppressWarnings("unchecked")
    StreamSummary<Object> ss =
        (StreamSummary<Object>) getStatsValue(result, event, targetStatField, outputToEvent);
    if (ss == null) {
      // The summary tracks more items than it reports: any k up to 10 gives capacity 100, while k
      // = 25 gives 250.
      int capacity = topK > DEFAULT_TOP_K ? topK * 10 : 100;
      ss = new StreamSummary<>(capacity);
      setStatsValue(result, event, targetStatField, ss, outputToEvent);
    }

    for (Object o : values) {
      ss.offer(o);
    }

    if (spec.mapper || outputToEvent) {
      topk_finish(event);
    }

    return (spec.mapper) ? event : result;
  }

  /**
   * Called when all results have been gathered, so it's the last call before the MapperEvent is
   * returned.
   */
  public Aggregatable finishCombine(Aggregatable result) {
    switch (spec.type) {
      case F_TOPK:
        return topk_finish(result);
      case F_CARDINALITY:
        return cardinality_finish(result);
      default:
        return result;
    }
  }

  public Aggregatable topk_finish(Aggregatable result) {
    @SuppressWarnings("unchecked")
    StreamSummary<Object> ss =
        (StreamSummary<Object>) getStatsValue(result, null, targetStatField, false);
    // Stats are cleared before the null check, so the stored sketch is removed from result even
    // when nothing gets reported.
    clearStats(result, null, false);
    if (ss == null) return result;

    // StreamSummary returns counters by descending count; each of at most topK counters adds its
    // count, error bound and item under three field names built from targetField.
    List<Counter<Object>> counters = ss.topK(topK);
    if (!counters.isEmpty()) {
      Counter<Object> c;
      for (int i = 0; i < counters.size(); i++) {
        c = counters.get(i);

        result.addField("counts." + targetField, c.getCount());
        result.addField("errors." + targetField, c.getError());
        result.addField("values." + targetField, c.getItem());
      }
    }

    return result;
  }

  public Aggregatable cardinality_finish(Aggregatable result) {
    HyperLogLog hll = (HyperLogLog) getStatsValue(result, null, targetStatField, false);
    clearStats(result, null, false);
    if (hll == null) return result;
    // The sketch is replaced by its estimated distinct count under targetField.
    result.addField(targetField, hll.cardinality());
    return result;
  }
}
