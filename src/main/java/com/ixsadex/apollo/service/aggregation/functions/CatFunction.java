package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationFunctionBase;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Unique and non-unique concatenation.
 */
public class CatFunction extends AggregationFunctionBase {
    public static final String F_CAT = "cat";
    public static final String F_UCAT = "ucat";

    /** Separator to use for multiple values. */
    public static final String SP_CAT_SEPARATOR = "separator";
    /** Maximum length of the output string. Default is 10M characters. */
    public static final int DEFAULT_MAX_STRING_LENGTH = 10 << 20;
    /** Maximum number of values that will be used to create the result. Default is 100. */
    public static final int DEFAULT_MAX_VALUE_COUNT = 100;
    /** Default separator. */
    public static final String DEFAULT_SEPARATOR = " ";
    /** Parameter name for maximum string length. */
    public static final String SP_MAX_STRING_LENGTH = "maxStringLength";
    /** Parameter name for maximum value count. */
    public static final String SP_MAX_VALUE_COUNT = "maxValueCount";

    /**
     * 10 << 20 is 10,485,760 characters.
     */
    private int maxStringLength = DEFAULT_MAX_STRING_LENGTH;
    private int maxValueCount = DEFAULT_MAX_VALUE_COUNT;
    private String separator = DEFAULT_SEPARATOR;

    /**
     * A maxStringLength or maxValueCount of zero or below removes that limit by setting it to
     * Integer.MAX_VALUE; an absent parameter keeps the default. intValue() truncates, so 2.7
     * becomes 2.
     */
    public CatFunction(FunctionSpec spec, AggregationType aggregationType) {
        super(spec, aggregationType);
        Number n = getNumericParam(SP_MAX_STRING_LENGTH);
        if (n != null) {
            int len = n.intValue();
            if (len > 0) {
                maxStringLength = len;
            } else {
                maxStringLength = Integer.MAX_VALUE;
            }
        }
        n = getNumericParam(SP_MAX_VALUE_COUNT);
        if (n != null) {
            int cnt = n.intValue();
            if (cnt > 0) {
                maxValueCount = cnt;
            } else {
                maxValueCount = Integer.MAX_VALUE;
            }
        }
        String pString = getStringParam(SP_CAT_SEPARATOR, DEFAULT_SEPARATOR);
        // An empty separator is ignored, and the single-space default stays.
        if (pString != null && !pString.isEmpty()) {
            separator = pString;
        }
    }

    /** Creates a (u)cat result for a single event. */
    public Aggregatable map(Aggregatable value) {
        // A mapper has no accumulator yet, so the result is null and the state lives in the event.
        // Types other than cat and ucat return the value unchanged.
        switch (spec.type) {
            case F_CAT:
                value = cat(null, value, false);
                break;
            case F_UCAT:
                value = ucat(null, value, false);
                break;
        }
        return value;
    }

    /** Mapper or combiner for (non-unique) concatenation.
     * @param result elementary result
     * @param event data value
     * @param combine true if this is a combine operation
     * @return mapping result
     */
    @SuppressWarnings("unchecked")
    public Aggregatable cat(Aggregatable result, Aggregatable event, boolean combine) {
        Collection<String> values = null;
        // In a combine, the values are the other accumulator's stored partial list rather than its
        // fields.
        if (combine) {
            values = (List<String>)getStatsValue(null, event, targetStatField, true);
        } else {
            values = getStringValues(result, event);
        }
        // With nothing to add, the object that carries this stage's state is returned untouched.
        if (values == null || values.isEmpty()) {
            if (spec.mapper) {
                return event;
            } else {
                return result;
            }
        }

        // The count and length are stored next to the list, so the limits hold across calls and
        // not just within one.
        Integer cntPrev = (Integer) getStatsValue(result, event, targetCounterField);
        Integer lenPrev = (Integer) getStatsValue(result, event, targetLenField);
        List<String> lst = (List<String>) getStatsValue(result, event, targetStatField);
        // init
        if (lst == null) {
            lst = new ArrayList<>();
            setStatsValue(result, event, targetStatField, lst);
        }
        int cnt = cntPrev != null ? cntPrev : 0;
        int len = lenPrev != null ? lenPrev : 0;
        for (String s : values) {
            // Example with separator " " and maxStringLength 10: stored "abc" has len 3; adding
            // "defg" gives 3+1+4=8 and is kept; "hi" would give 8+1+2=11, so the loop stops there
            // and later values are not tried.
            if (cnt + 1 > maxValueCount) {
                break;
            }
            int slen = s.length();
            // The separator is counted only between values, which matches how cat_finish joins
            // them.
            if (lst.size() > 0) {
                slen += separator.length();
            }
            if (len + slen > maxStringLength) {
                break;
            }
            len += slen;
            cnt++;
            lst.add(s);
        }
        setStatsValue(result, event, targetCounterField, cnt);
        setStatsValue(result, event, targetLenField, len);

        // output partial result
        if (spec.mapper || outputToEvent) {
            // set the partial result in the event
            cat_finish(null, event, true);
        }
        if (spec.mapper) {
            return event;
        } else {
            return result;
        }
    }

    /** Mapper or combiner for unique concatenation.
     * @param result elementary result
     * @param event data value
     * @param combine true if this is a combine operation
     * @return mapping result
     */
    @SuppressWarnings("unchecked")
    public Aggregatable ucat(Aggregatable result, Aggregatable event, boolean combine) {
        Collection<String> values = null;
        if (combine) {
            values = (Set<String>)getStatsValue(null, event, targetStatField, true);
        } else {
            values = getStringValues(result, event);
        }
        if (values == null || values.isEmpty()) {
            if (spec.mapper) {
                return event;
            } else {
                return result;
            }
        }

        Integer cntPrev = (Integer) getStatsValue(result, event, targetCounterField);
        Integer lenPrev = (Integer) getStatsValue(result, event, targetLenField);
        Set<String> lst = (Set<String>)getStatsValue(result, event, targetStatField);
        // init
        if (lst == null) {
            // A TreeSet keeps ucat values unique and in natural string order, not arrival order.
            lst = new TreeSet<>();
            setStatsValue(result, event, targetStatField, lst);
        }
        int cnt = cntPrev != null ? cntPrev : 0;
        int len = lenPrev != null ? lenPrev : 0;
        for (String s : values) {
            // Values already present are skipped before any limit check, so they never use up
            // count or length.
            if (lst.contains(s)) {
                continue;
            }
            if (cnt + 1 > maxValueCount) {
                break;
            }
            int slen = s.length();
            if (lst.size() > 0) {
                slen += separator.length();
            }
            if (len + slen > maxStringLength) {
                break;
            }
            len += slen;
            cnt++;
            lst.add(s);
        }
        setStatsValue(result, event, targetCounterField, cnt);
        setStatsValue(result, event, targetLenField, len);

        // output partial result
        if (spec.mapper || outputToEvent) {
            // set the partial result in the event
            cat_finish(null, event, true);
        }
        if (spec.mapper) {
            return event;
        } else {
            return result;
        }
    }

    /** Finish either type of concatenation. */
    @SuppressWarnings("unchecked")
    public void cat_finish(Aggregatable result, Aggregatable event, boolean fromEvent) {
        // Joins the stored values with the separator into targetField and clears the stats. When
        // nothing is stored, only the stats are cleared and targetField is not set.
        Collection<String> values = (Collection<String>)getStatsValue(result, event, targetStatField, fromEvent);
        if (values == null) {
            clearStats(result, event);
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (String s : values) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(s);
        }
        clearStats(result, event);
        setField(result, event, targetField, sb.toString());
    }

    /**
     * Reducer for the (u)cat functions.
     * @param accumulator reduce accumulator
     * @param value new value
     * @return reducer accumulator
     */
    @Override
    public Aggregatable merge(Aggregatable accumulator, Aggregatable value) {
        switch (spec.type) {
            case F_CAT:
                accumulator = cat(accumulator, value, false);
                break;
            case F_UCAT:
                accumulator = ucat(accumulator, value, false);
                break;
        }
        return accumulator;
    }

    /**
     * Reducer for the (u)cat function when combining partial merge results from multiple mappers.
     * @param accumulator1 partial merge result 1
     * @param accumulator2 partial merge result 2
     * @return combine result
     */
    public Aggregatable combine(Aggregatable accumulator1, Aggregatable accumulator2) {
        switch (spec.type) {
            case F_CAT:
                // Appends accumulator2's stored partial list into accumulator1.
                accumulator1 = cat(accumulator1, accumulator2, true);
                break;
            case F_UCAT:
                accumulator1 = ucat(accumulator1, accumulator2, true);
                break;
        }
        return accumulator1;
    }

    public Aggregatable finishCombine(Aggregatable result) {
        // Reads the stats from the result itself, not from an event.
        cat_finish(result, null, false);
        return result;
    }
}
