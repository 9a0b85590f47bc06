/*
 * Creates a SessionizeFunction for each spec of type sessionize, the only function name it
 * declares.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.AggregationFunction;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.AggregationFunctionBuilder;

@FunctionName({"sessionize"})
public class SessionizeBuilder implements AggregationFunctionBuilder {
    @Override
    public AggregationFunction buildFunction(FunctionSpec spec, AggregationType aggregationType) throws Exception {
        return new SessionizeFunction(spec, aggregationType);
    }


    // The single name here matches FunctionName above, AggregationStore.SESSIONIZE and
    // SessionizeFunction.F_SESSIONIZE.
    private final static String[] TYPES = new String[] { "sessionize" };
    @Override
    public String[] getFunctionTypes() {
        return TYPES;
    }
}
