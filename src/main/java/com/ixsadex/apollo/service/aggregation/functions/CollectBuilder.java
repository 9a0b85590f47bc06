/*
 * Registers collect and ucollect and builds a CollectFunction for each function spec with its
 * aggregation type. Both type names are reported through one static array that getFunctionTypes
 * returns on every call, so every caller receives the same array instance.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.AggregationFunction;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.AggregationFunctionBuilder;

/**
 * Collect aggregation function builder.
 */
@FunctionName({"collect", "ucollect"})
public class CollectBuilder implements AggregationFunctionBuilder {
    @Override
    public AggregationFunction buildFunction(FunctionSpec spec, AggregationType aggregationType) throws Exception {
        return new CollectFunction(spec, aggregationType);
    }

    private static final String[] TYPES = new String[]{CollectFunction.F_COLLECT, CollectFunction.F_UCOLLECT};

    @Override
    public String[] getFunctionTypes() {
        return TYPES;
    }

}
