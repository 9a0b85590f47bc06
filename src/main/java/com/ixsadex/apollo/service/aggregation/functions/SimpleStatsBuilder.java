/*
 * Maps twelve statistic type names, from count through kurtosis, to SimpleStatsFunction, and
 * buildFunction passes the spec and aggregation type straight to its constructor. The annotation
 * and the TYPES array list the same names and should be kept in step, along with a matching case
 * in SimpleStatsFunction.finishCombine.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.AggregationFunction;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.AggregationFunctionBuilder;

@FunctionName({
        "count", "mean", "geoMean", "stddev",
        "max", "min", "sum", "sumOfLogs", "sumOfSquares",
        "variance", "skewness", "kurtosis"
})
public class SimpleStatsBuilder implements AggregationFunctionBuilder {

  @Override
  public AggregationFunction buildFunction(FunctionSpec spec, AggregationType aggregationType) throws Exception {
    return new SimpleStatsFunction(spec, aggregationType);
  }

  private static final String [] TYPES = {
          "count",
          "mean", "geoMean", "stddev",
          "max", "min", "sum", "sumOfLogs", "sumOfSquares",
          "variance", "skewness", "kurtosis"
  };

  @Override
  public String[] getFunctionTypes() {
    return TYPES;
  }
}
