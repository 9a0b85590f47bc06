/*
 * Builds the extra aggregation function specs for click events: a decay_sum over weight_d, a
 * pos_weight step configured with decay_weight_d, a sum of decay_count_i, and unique collections
 * of query_t and query_orig_s. The constructor only forwards the name, aggregation type and Spark
 * context to EventAggregator.
 */
package com.ixsadex.apollo.service.aggregation.aggregators;

import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.EventAggregator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.spark.api.java.JavaSparkContext;

public class ClickAggregator extends EventAggregator {
    public ClickAggregator(String name, AggregationType aggregationType, JavaSparkContext sc) {
        super(name, aggregationType, sc);
    }

    @Override
    protected List<FunctionSpec> additionalFunctions() {
        // A new list is built on each call.
        List<FunctionSpec> functions = new ArrayList<>();
        functions.add(new FunctionSpec("decay_sum", Collections.singletonList("weight_d"), "event:decay_weight_d"));
        Map<String, Object> params = new HashMap<>();
        params.put("weightField", "decay_weight_d");
        // The weightField parameter names decay_weight_d, the same name that appears in the
        // decay_sum spec above.
        functions.add(new FunctionSpec("pos_weight", Collections.emptyList(), "weight_d", false, params));
        functions.add(new FunctionSpec("sum", Collections.singletonList("decay_count_i"), "decay_count_i"));
        functions.add(new FunctionSpec("ucollect", Collections.singletonList("query_t"), "query_t"));
        functions.add(new FunctionSpec("ucollect", Collections.singletonList("query_orig_s"), "query_orig_s"));
        return functions;
    }


}
