/*
 * Creates a PosWeightFunction for the pos_weight type, with the same name in the annotation and in
 * getFunctionTypes.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.AggregationFunction;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.AggregationFunctionBuilder;

/**
 * Builder for the pos_weight aggregation function.
 *
 */
@FunctionName("pos_weight")
public class PosWeightBuilder implements AggregationFunctionBuilder {

   @Override
   public AggregationFunction buildFunction(FunctionSpec spec, AggregationType aggregationType) throws Exception {
      // The function reads its position field, weight field and default weight from the spec
      // params when it is built.
      return new PosWeightFunction(spec, aggregationType);
   }

   private static final String[] TYPES = { "pos_weight" };
   @Override
   public String[] getFunctionTypes() {
      return TYPES;
   }
}
