/*
 * Keeps one ExtendedStatCounter per field name. Counters grow from single values through
 * merge(field, value) and combine with another map through merge(other). toValueMap exports each
 * counter's statistics keyed by field.
 */
package com.ixsadex.apollo.service.aggregation;

import com.ixsadex.apollo.service.aggregation.functions.ExtendedStatCounter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class ExtendedStatsMap extends HashMap<String,ExtendedStatCounter> implements Serializable {

    private static final long serialVersionUID = -9147057912652672267L;

    public ExtendedStatsMap() {}

    public ExtendedStatsMap merge(ExtendedStatsMap other) {
        for (Map.Entry<String, ExtendedStatCounter> e : other.entrySet()) {
            ExtendedStatCounter r1 = get(e.getKey());
            if (r1==null) {
                // The counter is cloned so that later merges into this map cannot change the
                // counter still held by other.
                put(e.getKey(), (ExtendedStatCounter) e.getValue().clone());
            } else {
                r1.merge(e.getValue());
            }
        }
        return this;
    }

    public void merge(String field, double value) {
        ExtendedStatCounter r1 = get(field);
        if (r1==null) {
            r1 = new ExtendedStatCounter();
            put(field, r1);
        }
        r1.merge(value);
    }

    /**
     * The TreeMap returns the fields sorted by name, whatever the HashMap iteration order is.
     */
    public Map<String,Object> toValueMap() {
        Map<String,Object> res = new TreeMap<>();
        for (Map.Entry<String,ExtendedStatCounter> e : entrySet()) {
            ExtendedStatCounter c = e.getValue();
            res.put(e.getKey(), c.getStatisticsValue());
        }
        return res;
    }

}
