/*
 * Factory registered under the function type "specialFields", the type named in
 * SpecialFieldsAggregator's specs. Each buildFunction call returns a new SpecialFieldsFunction for
 * the given spec and aggregation type.
 */
package com.ixsadex.apollo.service.aggregation.aggregators;

import com.ixsadex.apollo.aggregation.AggregationFunction;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.AggregationFunctionBuilder;
import com.ixsadex.apollo.service.aggregation.functions.FunctionName;

@FunctionName("specialFields")
public class SpecialFieldsFunctionBuilder implements AggregationFunctionBuilder {
    @Override
    public AggregationFunction buildFunction(FunctionSpec spec, AggregationType aggregationType) throws Exception {
        return new SpecialFieldsFunction(spec, aggregationType);
    }

    @Override
    public String[] getFunctionTypes() {
        return new String[]{"specialFields"};
    }
}
