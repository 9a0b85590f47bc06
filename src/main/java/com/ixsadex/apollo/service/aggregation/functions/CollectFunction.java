package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationFunctionBase;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Collect specified field values into an (optionally unique) set inside an event.
 */
public class CollectFunction extends AggregationFunctionBase {
    public static final String F_COLLECT = "collect";
    public static final String F_UCOLLECT = "ucollect";

    /** Maximum number of values that will be collected. Default is 100. */
    public static final String SP_MAX_VALUE_COUNT = "maxValueCount";
    public static final int DEFAULT_MAX_VALUE_COUNT = 100;

    private int maxValueCount = DEFAULT_MAX_VALUE_COUNT;

    public CollectFunction(FunctionSpec spec, AggregationType aggregationType) {
        super(spec, aggregationType);
        // Unlike cat, a value of zero or below is kept as given, and then no value passes the size
        // check.
        maxValueCount = getNumericParam(SP_MAX_VALUE_COUNT, DEFAULT_MAX_VALUE_COUNT).intValue();
    }

    /** Mapper for (u)collect. */
    public Aggregatable map(Aggregatable event) {
        switch (spec.type) {
            case F_COLLECT:
                event = collect(null, event, false);
                break;
            case F_UCOLLECT:
                event = ucollect(null, event, false);
                break;
        }
        return event;
    }

    /** Reduce step in (u)collect. */
    @Override
    public Aggregatable merge(Aggregatable accumulator, Aggregatable event) {
        switch (spec.type) {
            case F_COLLECT:
                accumulator = collect(accumulator, event, false);
                break;
            case F_UCOLLECT:
                accumulator = ucollect(accumulator, event, false);
                break;
        }
        return accumulator;

    }

    /** Combine step in (u)collect. */
    public Aggregatable combine(Aggregatable accumulator1, Aggregatable accumulator2) {
        switch (spec.type) {
            case F_COLLECT:
                accumulator1 = collect(accumulator1, accumulator2, true);
                break;
            case F_UCOLLECT:
                accumulator1 = ucollect(accumulator1, accumulator2, true);
                break;
        }
        return accumulator1;
    }

    public Aggregatable finishCombine(Aggregatable result) {
        collect_finish(result);
        return result;
    }

    /** Mapper, combiner or reducer for collect.
     * @param result elementary result, in case of combining
     * @param event data value
     * @param combine whether the operation is a combine
     * @return accumulator with collected values
     */
    @SuppressWarnings("unchecked")
    public Aggregatable collect(Aggregatable result, Aggregatable event, boolean combine) {
        Collection<Object> values = null;
        if (combine) {
            // In a combine, the values are the other accumulator's stored partial collection.
            values = (List<Object>)getStatsValue(null, event, targetStatField, true);
        } else {
            values = getValues(result, event);
        }
        if (values == null || values.isEmpty()) {
            if (spec.mapper) {
                return event;
            } else {
                return result;
            }
        }

        // The size of the stored list is the count, so maxValueCount applies to everything
        // collected so far, across calls.
        List<Object> lst = (List<Object>)getStatsValue(result, event, targetStatField);
        if (lst == null) {
            lst = new ArrayList<>();
            setStatsValue(result, event, targetStatField, lst);
        }
        for (Object s : values) {
            if (lst.size() + 1 > maxValueCount) {
                break;
            }
            lst.add(s);
        }
        // output partial result
        if (spec.mapper || outputToEvent) {
            // set the partial result in the event
            collect_finish(event);
        }
        if (spec.mapper) {
            return event;
        } else {
            return result;
        }
    }

    /** Mapper or combiner for unique collect.
     * @param result elementary result
     * @param event data value
     * @param combine true if this is a combine operation
     * @return mapping result
     */
    @SuppressWarnings("unchecked")
    public Aggregatable ucollect(Aggregatable result, Aggregatable event, boolean combine) {
        Collection<Object> values = null;
        if (combine) {
            values = (Set<Object>)getStatsValue(null, event, targetStatField, true);
        } else {
            values = getValues(result, event);
        }
        if (values == null || values.isEmpty()) {
            if (spec.mapper) {
                return event;
            } else {
                return result;
            }
        }
        Set<Object> lst = (Set<Object>)getStatsValue(result, event, targetStatField);
        // init
        if (lst == null) {
            // A LinkedHashSet keeps the first-seen order, unlike the sorted order of ucat.
            lst = new LinkedHashSet<>();
            setStatsValue(result, event, targetStatField, lst);
        }
        for (Object o : values) {
            // The limit is checked before add, so once the set is full, the loop stops even for a
            // value already in it.
            if (lst.size() + 1 > maxValueCount) {
                break;
            }
            lst.add(o);
        }
        // output partial result
        if (spec.mapper || outputToEvent) {
            // set the partial result in the event
            collect_finish(event);
        }
        if (spec.mapper) {
            return event;
        } else {
            return result;
        }
    }

    @SuppressWarnings("unchecked")
    private void collect_finish(Aggregatable result) {
        // Stats are cleared before writing. Each value is added to targetField separately, giving
        // a multi-valued field rather than a joined string.
        Collection<Object> lst = (Collection<Object>)getStatsValue(result, null, targetStatField, false);
        clearStats(result, null, false);
        if (lst == null) {
            return;
        }
        for (Object o : lst) {
            result.addField(targetField, o);
        }
    }
}
