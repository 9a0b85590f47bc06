/*
 * Creates a LogicalFunction for the when, unless, delete and copy types, and lists the same four
 * names in its annotation and in getFunctionTypes.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.AggregationFunction;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.AggregationFunctionBuilder;

@FunctionName({LogicalFunction.F_WHEN, LogicalFunction.F_UNLESS, LogicalFunction.F_DELETE, LogicalFunction.F_COPY })
public class LogicalBuilder implements AggregationFunctionBuilder {

   @Override
   public AggregationFunction buildFunction(FunctionSpec spec, AggregationType aggregationType) throws Exception {
      // The spec is passed through unchanged, and LogicalFunction picks its behaviour by switching
      // on spec.type.
      return new LogicalFunction(spec, aggregationType);
   }

   // getFunctionTypes hands out this one shared array on every call.
   private static final String[] TYPES = { LogicalFunction.F_WHEN, LogicalFunction.F_UNLESS, LogicalFunction.F_DELETE, LogicalFunction.F_COPY };
   @Override
   public String[] getFunctionTypes() {
      return TYPES;
   }
}
