/*
 * Computes one numeric statistic per target field. For count, merge adds the number of source
 * values seen (not their sum) to an integer in the target field, and combine adds two counts. For
 * every other type, merge feeds each numeric source value into an ExtendedStatCounter kept in the
 * target stat field, and combine merges two counters. finishCombine then reads the counter, clears
 * the stats and writes the chosen statistic as a double to the target field, so it has to come
 * after all merges and combines of a result.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationFunctionBase;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;

import java.util.List;

/**
 * Function implementation for simple numeric stats.
 *
 */
public class SimpleStatsFunction extends AggregationFunctionBase {

  public static final String F_COUNT = "count";
  public static final String F_MEAN = "mean";
  public static final String F_GEO_MEAN = "geoMean";
  public static final String F_STDDEV = "stddev";
  public static final String F_MAX = "max";
  public static final String F_MIN = "min";
  public static final String F_SUM = "sum";
  public static final String F_SUM_OF_LOGS = "sumOfLogs";
  public static final String F_SUM_OF_SQUARES = "sumOfSquares";
  public static final String F_VARIANCE = "variance";
  public static final String F_KURTOSIS = "kurtosis";
  public static final String F_SKEWNESS = "skewness";

  /**
   * Used as the count when the target field holds none, in both merge and combine.
   */
  private static final Integer INT_0 = new Integer(0);

  public SimpleStatsFunction(FunctionSpec spec, AggregationType aggregationType) {
    super(spec, aggregationType);
  }

  public Aggregatable map(Aggregatable event) {
    return merge(null, event);
  }

  @Override
  public Aggregatable merge(Aggregatable result, Aggregatable event) {

    if (spec.type.equals(F_COUNT)) {

      // get the values of the source fields from the event
      List<Object> values = getValues(result, event, inputFromEvent);
      if (values.isEmpty()) {
        return this.spec.mapper ? event : result;
      }

      Number countValue = (Number)getFirstFieldValue(result, event, targetField, outputToEvent);
      if (countValue == null) {
        countValue = INT_0;
      }

      // Counts values, not their sum: a stored count of 5 and an event with source values 10 and
      // 20 gives 7.
      int count = countValue.intValue() + values.size();
      setField(result, event, targetField, count, outputToEvent);

      return this.spec.mapper ? event : result;

    } else {

      // get the values of the source fields from the event
      List<Number> values = getNumericValues(result, event, inputFromEvent);
      if (values.isEmpty()) {
        return this.spec.mapper ? event : result;
      }

      // Get current stats (may be null)
      ExtendedStatCounter stats = (ExtendedStatCounter)getStatsValue(result, event, targetStatField, outputToEvent);
      // A missing counter is created and stored before any values are added, and the loop below
      // adds to this same object.
      if (stats == null) {
        stats = new ExtendedStatCounter();
        setStatsValue(result, event, targetStatField, stats, outputToEvent);
      }

      // add the values
      for (Number n : values) {
        stats.merge(n.doubleValue());
      }

      // When output goes to the event, the event's stats are turned into the final value at once.
      if (spec.mapper || outputToEvent) {
        finishCombine(event);
      }

      return this.spec.mapper ? event : result;

    }
  }


  public Aggregatable combine(Aggregatable accumulator1, Aggregatable accumulator2) {

    // Count accumulators hold plain numbers in the target field, so a null counts as 0 and the sum
    // uses intValue, which drops any fraction.
    if (spec.type.equals(F_COUNT)) {

      // get count of each
      Number count1 = (Number)accumulator1.getFirstFieldValue(targetField);
      if (count1 == null) {
        count1 = INT_0;
      }

      Number count2 = (Number)accumulator2.getFirstFieldValue(targetField);
      if (count2 == null) {
        count2 = INT_0;
      }

      // sum them
      int count = count1.intValue() + count2.intValue();

      // set result
      accumulator1.setField(targetField, count);

      return accumulator1;

    } else {

      // get stat from each of the accumulators
      ExtendedStatCounter stats1 = (ExtendedStatCounter)getStatsValue(accumulator1, null, targetStatField, false);
      ExtendedStatCounter stats2 = (ExtendedStatCounter)getStatsValue(accumulator2, null, targetStatField, false);

      // If only accumulator2 has stats, its counter is attached to accumulator1; if only
      // accumulator1 has stats, it is kept as it is.
      if (stats1 == null) {
        if (stats2 != null) {
          setStatsValue(accumulator1, null, targetStatField, stats2, false);
        }
      } else {

        // merge the second stats into the first
        if (stats2 != null) {
          stats1.merge(stats2);
        }
      }

      return accumulator1;

    }

  }

  public Aggregatable finishCombine(Aggregatable result) {

    if (spec.type.equals(F_COUNT)) {
      // count doesn't use the stats/ExtendedStatCounter stuff
      return result;
    }

    // The counter is read before clearStats runs, so clearing does not lose it; a null counter
    // means no value was merged, and then no target field is added.
    ExtendedStatCounter stat = (ExtendedStatCounter)getStatsValue(result, null, targetStatField, false);

    clearStats(result, null, false);

    // no stats collected
    if (stat == null) {
      return result;
    }

    // set the result - currently a double, for other datatypes will need something else
    double val = 0;
    // Each non-count type has a case here; an unrecognised type would write 0.
    switch (spec.type) {
      case F_MEAN:
        val = stat.getStat().mean();
        break;
      case F_GEO_MEAN:
        val = stat.getGeometricMean();
        break;
      case F_STDDEV:
        val = stat.getStat().stdev();
        break;
      case F_MAX:
        val = stat.getStat().max();
        break;
      case F_MIN:
        val = stat.getStat().min();
        break;
      case F_SUM:
        val = stat.getSum();
        break;
      case F_SUM_OF_LOGS:
        val = stat.getSumOfLogs();
        break;
      case F_SUM_OF_SQUARES:
        val = stat.getSumOfSquares();
        break;
      case F_VARIANCE:
        val = stat.getStat().variance();
        break;
      case F_SKEWNESS:
        val = stat.getSkewness();
        break;
      case F_KURTOSIS:
        val = stat.getKurtosis();
        break;

    }

    result.addField(targetField, val);

    return result;

  }

}
