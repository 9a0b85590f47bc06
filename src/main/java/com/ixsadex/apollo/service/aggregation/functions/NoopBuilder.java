/*
 * Creates a NoopFunction for the noop type. That function returns the event from map and the first
 * accumulator from merge and combine.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.AggregationFunction;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.AggregationFunctionBuilder;

@FunctionName(NoopFunction.F_NOOP)
public class NoopBuilder implements AggregationFunctionBuilder {

   @Override
   public AggregationFunction buildFunction(FunctionSpec spec, AggregationType aggregationType) throws Exception {
      return new NoopFunction(spec, aggregationType);
   }

   /**
    * The single name matches the annotation above.
    */
   private static final String[] TYPES = { NoopFunction.F_NOOP };
   @Override
   public String[] getFunctionTypes() {
      return TYPES;
   }

}
