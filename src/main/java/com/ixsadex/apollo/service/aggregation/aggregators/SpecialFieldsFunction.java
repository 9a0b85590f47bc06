/*
 * Merges events by copying their fields into the accumulator, leaving out grouping fields and a
 * set of special fields. The set is fixed at construction from the aggregation type's
 * specialFields parameter, plus the spec's source fields. merge and combine share one copy
 * routine, which mutates its first argument and returns it.
 */
package com.ixsadex.apollo.service.aggregation.aggregators;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationFunctionBase;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SpecialFieldsFunction extends AggregationFunctionBase implements Serializable {
    private Set<String> specialFields = new HashSet<>();

    protected SpecialFieldsFunction(FunctionSpec spec, AggregationType aggregationType) {
        super(spec, aggregationType);
        Object special = aggregationType.getParameter("specialFields");
        if (special != null) {
            if (special instanceof Collection) {
                for (Object o : ((Collection<?>) special)) {
                    specialFields.add(String.valueOf(o));
                }
            } else if (special instanceof Object[]) {
                for (Object o : (Object[]) special) {
                    specialFields.add(String.valueOf(o));
                }
            } else {
                // A plain value is split on runs of whitespace or commas, so "a, b  c" gives a, b
                // and c. A leading separator yields an empty first token, which the check below
                // skips.
                String[] specials = String.valueOf(special).split("[\\s,]+");
                for (String s : specials) {
                    if (s == null || s.length() == 0) continue;
                    specialFields.add(s);
                }
            }
        }
        // Source fields named in the spec are treated as special too, so they are never copied.
        if (!spec.sourceFields.isEmpty()) {
            specialFields.addAll(spec.sourceFields);
        }
    }

    @Override
    public Aggregatable map(Aggregatable value) {
        return super.map(value);
    }

    @Override
    public Aggregatable merge(Aggregatable accumulator, Aggregatable value) {
        mergeValues(accumulator, value);
        return accumulator;
    }

    private void mergeValues(Aggregatable accumulator, Aggregatable value) {
        for (String field : value.getFieldNames()) {
            // Grouping fields are skipped so the accumulator keeps its own key values, and special
            // fields are never copied by this function. Every value of each other field is passed
            // to accumulator.addField.
            if (aggregationType.groupingFields.contains(field) ||
                    specialFields.contains(field)) {
                continue;
            }
            List<Object> values = value.getFieldValues(field);
            for (Object v : values) {
                accumulator.addField(field, v);
            }
        }
    }

    @Override
    public Aggregatable combine(Aggregatable accumulator1, Aggregatable accumulator2) {
        mergeValues(accumulator1, accumulator2);
        return accumulator1;
    }

}
