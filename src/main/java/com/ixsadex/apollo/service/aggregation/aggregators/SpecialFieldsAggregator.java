/*
 * Aggregator whose extra specs begin with a specialFields function, which
 * SpecialFieldsFunctionBuilder turns into a SpecialFieldsFunction that copies ordinary fields into
 * the aggregate. The specs then add pos_weight and a sum of decay_count_i, the same pair the click
 * aggregator uses.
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

public class SpecialFieldsAggregator extends EventAggregator {
    /**
     * Same string as the aggregation-type parameter that SpecialFieldsFunction reads to find the
     * fields it leaves out.
     */
    public static final String SP_SPECIAL_FIELDS = "specialFields";

    public SpecialFieldsAggregator(String name, AggregationType aggregationType, JavaSparkContext sc) {
        super(name, aggregationType, sc);
    }

    protected List<FunctionSpec> additionalFunctions() {
        List<FunctionSpec> functions = new ArrayList<>();
        functions.add(new FunctionSpec("specialFields", Collections.emptyList(), (String) null));
        Map<String, Object> params = new HashMap<>();
        params.put("weightField", "decay_weight_d");
        functions.add(new FunctionSpec("pos_weight", Collections.emptyList(), "weight_d", false, params));
        functions.add(new FunctionSpec("sum", Collections.singletonList("decay_count_i"), "decay_count_i"));
        return functions;
    }
}
