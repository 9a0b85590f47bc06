/*
 * Registers the decay_sum function and builds a DecayFunction for each spec with its aggregation
 * type. getFunctionTypes returns a shared static array holding that single name, written as a
 * literal in both the annotation and the array.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.AggregationFunction;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.AggregationFunctionBuilder;

/**
 * Decay sum aggregation builder.
 */
@FunctionName("decay_sum")
public class DecayBuilder implements AggregationFunctionBuilder {
    @Override
    public AggregationFunction buildFunction(FunctionSpec spec, AggregationType aggregationType) throws Exception {
        return new DecayFunction(spec, aggregationType);
    }

    private static final String[] TYPES = new String[]{"decay_sum"};
    @Override
    public String[] getFunctionTypes() {
        return TYPES;
    }

}
