/*
 * Registers the concatenation functions under the names cat and ucat and builds one CatFunction
 * for each function spec and aggregation type. getFunctionTypes returns the same static array of
 * the two type constants on every call, so all callers share that one array.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.AggregationFunction;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.AggregationFunctionBuilder;

/**
 * Concatenation aggregation builder.
 */
@FunctionName({"cat", "ucat"})
public class CatBuilder implements AggregationFunctionBuilder {

    @Override
    public AggregationFunction buildFunction(FunctionSpec spec, AggregationType aggregationType) throws Exception {
        return new CatFunction(spec, aggregationType);
    }

    private static final String[] TYPES = new String[]{CatFunction.F_CAT, CatFunction.F_UCAT};
    @Override
    public String[] getFunctionTypes() {
        return TYPES;
    }

}
