/*
 * Supplies QualityFunction instances for the five ranking metrics, passing the spec and
 * aggregation type straight through so the function picks its metric from the spec type.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.AggregationFunction;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.AggregationFunctionBuilder;

@FunctionName({"precision", "recall", "map", "mrr", "ndcg"})
public class QualityBuilder implements AggregationFunctionBuilder {


    @Override
    public AggregationFunction buildFunction(FunctionSpec spec, AggregationType aggregationType) throws Exception {
        return new QualityFunction(spec, aggregationType);
    }

    // Must list the same names as the FunctionName annotation above.
    public final static String[] TYPES = new String[] {"precision", "recall", "map", "mrr", "ndcg"};
    @Override
    public String[] getFunctionTypes() {
        return TYPES;
    }
}
