package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationFunctionBase;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;

/**
 * This function is a no-op. It is used when other functions are disabled or not configured properly.
 */
public class NoopFunction extends AggregationFunctionBase {
   
   public static final String F_NOOP = "noop";

   public NoopFunction(FunctionSpec spec, AggregationType aggregationType) {
      super(spec, aggregationType);
   }

   /**
    * The event passes through unchanged.
    */
   public Aggregatable map(Aggregatable event) {
      return event;
   }

   @Override
   public Aggregatable merge(Aggregatable accumulator, Aggregatable value) {
      // The incoming value is ignored and the accumulator is returned as is.
      return accumulator;
   }

   /**
    * The second accumulator is discarded.
    */
   public Aggregatable combine(Aggregatable accumulator1, Aggregatable accumulator2) {
      return accumulator1;
   }
}
