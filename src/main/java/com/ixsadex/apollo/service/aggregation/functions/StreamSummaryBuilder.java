/*
 * Declares the topk and cardinality type names in both the annotation and TYPES, and buildFunction
 * creates a StreamSummaryFunction from the given spec and aggregation type for either name; the
 * two name lists should be kept in step.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.AggregationFunction;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.AggregationFunctionBuilder;

@FunctionName({"topk", "cardinality"})
public class StreamSummaryBuilder implements AggregationFunctionBuilder {

  @Override
  public AggregationFunction buildFunction(FunctionSpec spec, AggregationType aggregationType) throws Exception {
    return new StreamSummaryFunction(spec, aggregationType);
  }

  private static final String [] TYPES = {
          "topk", "cardinality"
  };

  @Override
  public String[] getFunctionTypes() {
    return TYPES;
  }
}
