/*
 * Builds a t-digest from numeric inputs and turns it into either evenly spaced quantile values or
 * a histogram of centroid means and counts. merge feeds values into a digest stored under
 * targetStatField, and map does the same with a null result. combine merges two partial digests,
 * and finishCombine converts the digest into output fields and clears the stats. When the function
 * is a mapper or writes to the event, merge does that conversion itself. The quantile count is
 * read once in the constructor and fixes the step between cut points.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationFunctionBase;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.tdunning.math.stats.Centroid;
import com.tdunning.math.stats.TDigest;

import java.util.List;

public class QuantilesFunction extends AggregationFunctionBase {

  public static final String F_QUANTILES = "quantiles";
  public static final String F_HISTOGRAM = "histogram";

  public static final String SP_QUANTILES = "quantiles";
  public static final String SP_QUANTILES_MULTIVAL = "multiValued";

  /**
   * Ten intervals yield eleven cut points, from the minimum at q=0 to the maximum at q=1.
   */
  public static final int DEFAULT_NUM_QUANTILES = 10;

  private double quantileFract = 0.1;
  private boolean quantileMultival = false;
  private int quantileNum = DEFAULT_NUM_QUANTILES;

  public QuantilesFunction(FunctionSpec functionSpec, AggregationType aggregationType) {
    super(functionSpec, aggregationType);
    Number n = getNumericParam(SP_QUANTILES);
    if (n != null) {
      quantileNum = n.intValue();
      // Values below 2 are rejected, which also keeps 0 out of the division below.
      if (quantileNum < 2) throw new RuntimeException("quantiles should be > 1");
    }
    // For example, a quantiles param of 4 gives a step of 0.25 and cut points at 0, 0.25, 0.5,
    // 0.75 and 1.
    quantileFract = 1.0 / quantileNum;
    quantileMultival = getBooleanParam(SP_QUANTILES_MULTIVAL, false);
  }

  public Aggregatable map(Aggregatable event) {
    return merge(null, event);
  }

  @Override
  public Aggregatable merge(Aggregatable result, Aggregatable event) {
    // Any other spec.type leaves result unchanged.
    switch (spec.type) {
      case F_QUANTILES:
        result = quantiles(result, event);
        break;
      case F_HISTOGRAM:
        result = histogram(result, event);
        break;
    }
    return result;
  }

  public Aggregatable histogram(Aggregatable result, Aggregatable event) {
    // For the histogram type this only fills the digest, because quantiles runs its finish step
    // just for the quantiles type. The histogram fields are written afterwards.
    result = quantiles(result, event);
    if (spec.mapper || outputToEvent) {
      event = histogram_finish(event);
    }
    return (spec.mapper) ? event : result;
  }

  public Aggregatable quantiles(Aggregatable result, Aggregatable event) {
    List<Number> values = getNumericValues(result, event, inputFromEvent);
    if (values.isEmpty()) {
      return (spec.mapper) ? event : result;
    }
    // The digest is created with compression 100 on the first non-empty input and stored back, so
    // later calls add to the same object.
    TDigest td = (TDigest) getStatsValue(result, event, targetStatField, outputToEvent);
    if (td == null) {
      td = TDigest.createMergingDigest(100);
      setStatsValue(result, event, targetStatField, td, outputToEvent);
    }
    for (Number v : values) {
      td.add(v.doubleValue());
    }

    // Mappers and event-bound outputs are finished here on the event, so the quantile fields
    // appear right after each input.
    if (F_QUANTILES.equals(spec.type) && (spec.mapper || outputToEvent)) {
      quantiles_finish(event);
    }

    return (spec.mapper) ? event : result;
  }

  public Aggregatable combine(Aggregatable accumulator1, Aggregatable accumulator2) {

    // Digests are read from each accumulator's stats with no event involved.
    TDigest td1 = (TDigest) getStatsValue(accumulator1, null, targetStatField, false);
    TDigest td2 = (TDigest) getStatsValue(accumulator2, null, targetStatField, false);
    if (td1 == null) {
      if (td2 != null) {
        // When only the second accumulator has a digest, accumulator1 takes that same object. When
        // both do, td2's samples are merged into td1.
        setStatsValue(accumulator1, null, targetStatField, td2, false);
      }
    } else {
      if (td2 != null) {
        td1.add(td2);
      }
    }

    return accumulator1;
  }

  public Aggregatable finishCombine(Aggregatable result) {
    switch (spec.type) {
      case F_QUANTILES:
        result = quantiles_finish(result);
        break;
      case F_HISTOGRAM:
        result = histogram_finish(result);
        break;
    }
    return result;
  }

  public Aggregatable histogram_finish(Aggregatable result) {
    TDigest td = (TDigest) getStatsValue(result, null, targetStatField, false);
    // Stats are cleared before the early returns, so a digest with fewer than two samples produces
    // no fields and is discarded.
    clearStats(result, null, false);
    if (td == null) {
      return result;
    }
    if (td.size() < 2) {
      return result;
    }
    Centroid prev = null;
    int count = 0;
    // Adjacent centroids with equal means are folded into one bin, and each bin is written when a
    // different mean follows. For example, centroids (1.0,3), (1.0,2), (4.0,1) give means 1.0 and
    // 4.0 with counts 5 and 1. The last bin is written after the loop.
    for (Centroid c : td.centroids()) {
      if (prev != null) {
        if (prev.mean() == c.mean()) {
          count += c.count();
          continue;
        } else {
          result.addField("means." + targetField, prev.mean());
          result.addField("counts." + targetField, count);
        }
      }
      count = c.count();
      prev = c;
    }
    if (prev != null) {
      result.addField("means." + targetField, prev.mean());
      result.addField("counts." + targetField, count);
    }
    return result;
  }

  public Aggregatable quantiles_finish(Aggregatable result) {
    TDigest td = (TDigest) getStatsValue(result, null, targetStatField, false);
    clearStats(result, null, false);
    if (td == null) {
      return result;
    }
    if (td.size() < 2) {
      return result;
    }
    // Emits quantileNum+1 values. Without multiValued, the default 10 writes fields
    // 0.<targetField> through 10.<targetField>. With multiValued, all eleven values are appended
    // to targetField in order.
    for (int i = 0; i <= quantileNum; i++) {
      double q = i * quantileFract;
      double quant = td.quantile(q);
      if (quantileMultival) {
        result.addField(targetField, quant);
      } else {
        result.addField(i + "." + targetField, quant);
      }
    }
    return result;
  }
}
