/*
 * Registers covariance and correlation through the name constants of CovarianceFunction, so the
 * registered names, the reported types and the switches inside that function use the same strings.
 * Each spec gets its own CovarianceFunction, and getFunctionTypes returns one shared static array.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.AggregationFunction;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.AggregationFunctionBuilder;

/**
 * Covariance and correlation aggregation function builder.
 */
@FunctionName({CovarianceFunction.F_COVARIANCE, CovarianceFunction.F_CORRELATION})
public class CovarianceBuilder implements AggregationFunctionBuilder {
    @Override
    public AggregationFunction buildFunction(FunctionSpec spec, AggregationType aggregationType) throws Exception {
        return new CovarianceFunction(spec, aggregationType);
    }

    private static final String[] TYPES = new String[]{CovarianceFunction.F_COVARIANCE, CovarianceFunction.F_CORRELATION};
    @Override
    public String[] getFunctionTypes() {
        return TYPES;
    }

}
