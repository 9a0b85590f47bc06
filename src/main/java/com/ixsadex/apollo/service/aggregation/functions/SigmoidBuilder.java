/*
 * Supplies the sigmoid aggregation function: buildFunction wraps the given spec and aggregation
 * type in a new SigmoidFunction, and getFunctionTypes reports the single type name sigmoid, which
 * is the same name the annotation gives.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.AggregationFunction;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.AggregationFunctionBuilder;

@FunctionName("sigmoid")
public class SigmoidBuilder implements AggregationFunctionBuilder {

  @Override
  public AggregationFunction buildFunction(FunctionSpec spec, AggregationType aggregationType) throws Exception {
    return new SigmoidFunction(spec, aggregationType);
  }

  private static final String [] TYPES = { "sigmoid" };

  @Override
  public String[] getFunctionTypes() {
    return TYPES;
  }
}
