/*
 * Registers the replace and split aggregation types and constructs a RegexFunction for each spec.
 * That one class chooses its behaviour from spec.type. getFunctionTypes returns the shared static
 * array of both names.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.AggregationFunction;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.AggregationFunctionBuilder;

@FunctionName({"replace", "split"})
public class RegexBuilder implements AggregationFunctionBuilder {

  @Override
  public AggregationFunction buildFunction(FunctionSpec functionSpec, AggregationType aggregationType) throws Exception {
    return new RegexFunction(functionSpec, aggregationType);
  }

  private static final String[] TYPES = new String[]{RegexFunction.F_REPLACE, RegexFunction.F_SPLIT};

  @Override
  public String[] getFunctionTypes() {
    return TYPES;
  }
}
