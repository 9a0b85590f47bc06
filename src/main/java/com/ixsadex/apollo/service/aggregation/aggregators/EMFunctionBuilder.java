/*
 * Builder registered under the function name "em" that creates an EMFunction from a function spec
 * and an aggregation type, and reports "em" as the single function type it serves.
 */
package com.ixsadex.apollo.service.aggregation.aggregators;

import com.ixsadex.apollo.aggregation.AggregationFunction;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.AggregationFunctionBuilder;
import com.ixsadex.apollo.service.aggregation.functions.FunctionName;

@FunctionName("em")
public class EMFunctionBuilder implements AggregationFunctionBuilder {

  @Override
  public AggregationFunction buildFunction(FunctionSpec spec, AggregationType aggregationType) throws Exception {
    return new EMFunction(spec, aggregationType);
  }

  @Override
  public String[] getFunctionTypes() {
    return new String[] { "em" };
  }
}
