/*
 * Supplies the Spark accumulator rules for ExtendedStatsMap: two maps are combined by merging the
 * second into the first and returning the first, and the zero value is always a new empty map,
 * whatever initial value is passed in. update feeds the numeric values of the listed fields of one
 * document into the task's local map.
 */
package com.ixsadex.apollo.service.aggregation;

import com.ixsadex.apollo.aggregation.Aggregatable;

import java.util.Collection;
import java.util.List;

import org.apache.spark.Accumulator;
import org.apache.spark.AccumulatorParam;

public class ExtendedStatsAccumulator
    implements AccumulatorParam<ExtendedStatsMap> {

    @Override
    public ExtendedStatsMap addAccumulator(ExtendedStatsMap r1, ExtendedStatsMap r2) {
        r1.merge(r2);
        return r1;
    }

    @Override
    public ExtendedStatsMap addInPlace(ExtendedStatsMap r1, ExtendedStatsMap r2) {
        r1.merge(r2);
        return r1;
    }

    @Override
    public ExtendedStatsMap zero(ExtendedStatsMap initialValue) {
        return new ExtendedStatsMap();
    }

    public static void update(Accumulator<ExtendedStatsMap> acc,
                              Aggregatable agg,
                              List<String> fields)
    {
        // localValue is changed in place through merge, without calling add, so the counters
        // change directly inside the task's own accumulator copy.
        ExtendedStatsMap counter = acc.localValue();
        for (String field : fields) {
            List<Object> values = agg.getFieldValues(field);
            if (values.isEmpty()) continue;

            // Values are turned into doubles; a collection is opened one level deep and its
            // non-numeric entries are skipped. For example the values [3, [1, "x", 2]] merge 3, 1
            // and 2.
            for (Object o : values) {
                if (o instanceof Number) {
                    counter.merge(field, ((Number) o).doubleValue());
                }
                else if (o instanceof Collection) {
                    for (Object v : (Collection) o) {
                        if (v instanceof Number) {
                            counter.merge(field, ((Number) v).doubleValue());
                        }
                    }
                }
            }
        }
    }

}
