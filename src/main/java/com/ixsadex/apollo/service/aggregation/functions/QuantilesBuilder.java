/*
 * Registers the quantiles and histogram aggregation types and creates a QuantilesFunction for each
 * spec. The annotation and the TYPES array list the same two names, and the single function class
 * tells them apart at runtime by spec.type.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.AggregationFunction;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.AggregationFunctionBuilder;

@FunctionName({"quantiles", "histogram"})
public class QuantilesBuilder implements AggregationFunctionBuilder {

  @Override
  public AggregationFunction buildFunction(FunctionSpec functionSpec, AggregationType aggregationType) throws Exception {
    return new QuantilesFunction(functionSpec, aggregationType);
  }

  private static final String[] TYPES = new String[]{QuantilesFunction.F_QUANTILES, QuantilesFunction.F_HISTOGRAM};

  @Override
  public String[] getFunctionTypes() {
    // Returns the shared static array itself, so every caller sees the same instance.
    return TYPES;
  }
}
