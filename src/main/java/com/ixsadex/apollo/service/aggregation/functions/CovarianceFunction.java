/*
 * Computes pairwise covariance or correlation across all of a spec's source fields, treating each
 * record as one numeric row. map and merge feed rows into a StorelessCovariance, plus per-field
 * Spark StatCounters for correlation, kept as stats values on the accumulator or event. combine
 * folds two partial accumulators together, and finishCombine turns the state into one output field
 * per field pair and clears the stats. corr reuses the covariance path: it calls cov first and
 * then reads back the row cov stored. The constructor can disable the function by switching its
 * type to noop.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationFunctionBase;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.math3.stat.correlation.StorelessCovariance;
import org.apache.spark.util.StatCounter;

/**
 * Covariance and correlation computation, using Apache Commons Math.
 */
public class CovarianceFunction extends AggregationFunctionBase {
    public static final String F_COVARIANCE = "covariance";
    public static final String F_CORRELATION = "correlation";

    /**
     * Stats-field names for the running StorelessCovariance and the last accepted row, built in
     * the constructor from the spec's hash code and target field.
     */
    protected String targetCovField;
    protected String targetRowField;

    public CovarianceFunction(FunctionSpec spec, AggregationType aggregationType) {
        super(spec, aggregationType);
        // With fewer than two source fields there is no pair to compare. The type becomes noop,
        // which no switch below matches, so map returns the event unchanged and merge, combine and
        // finishCombine leave their input as is.
        if (spec.sourceFields.size() < 2) {
            LOG.warn("invalid sourceFields.size()=" + spec.sourceFields.size() + ", should be >= 2, disabling.");
            spec.type = "noop";
        }
        targetCovField ="_" + this.spec.hashCode() + spec.targetField + "_cov_";
        targetRowField ="_" + this.spec.hashCode() + spec.targetField + "_row_";
    }

    /** These functions work on the entire row, rather than individual fields. */
    public Aggregatable map(Aggregatable event) {
        switch (spec.type) {
            case F_COVARIANCE:
                return cov(null, event);
            case F_CORRELATION:
                return corr(null, event);
            default:
                return event;
        }
    }

    /** Implement covariance or correlation "reduce" method. */
    @Override
    public Aggregatable merge(Aggregatable accumulator, Aggregatable event) {
        switch (spec.type) {
            case F_COVARIANCE:
                accumulator = cov(accumulator, event);
                break;
            case F_CORRELATION:
                accumulator = corr(accumulator, event);
                break;
        }
        return accumulator;
    }

    public Aggregatable combine(Aggregatable accumulator1, Aggregatable accumulator2) {
        switch (spec.type) {
            case F_COVARIANCE:
                accumulator1 = cov_combine(accumulator1, accumulator2);
                break;
            case F_CORRELATION:
                accumulator1 = corr_combine(accumulator1, accumulator2);
                break;
        }
        return accumulator1;
    }

    @SuppressWarnings("unchecked")
    private Aggregatable cov_combine(Aggregatable accumulator1, Aggregatable accumulator2) {
        // A fresh instance sized to the source field count receives each side's covariance state
        // through append, and a side with no state yet is skipped. Counts are summed with a
        // missing count taken as zero, so 5 and missing gives 5.
        StorelessCovariance combinedSS = new StorelessCovariance(sourceFields.size());
        StorelessCovariance acc1SS = (StorelessCovariance)getStatsValue(accumulator1, null, targetCovField, false);
        StorelessCovariance acc2SS = (StorelessCovariance)getStatsValue(accumulator2, null, targetCovField, false);
        if (acc1SS != null) {
            combinedSS.append(acc1SS);
        }
        if (acc2SS != null) {
            combinedSS.append(acc2SS);
        }
        setStatsValue(accumulator1, null, targetCovField, combinedSS, false);
        Integer cnt1 = (Integer)getStatsValue(accumulator1, null, targetCounterField, false);
        Integer cnt2 = (Integer)getStatsValue(accumulator2, null, targetCounterField, false);
        setStatsValue(accumulator1, null, targetCounterField, (cnt1 != null ? cnt1 : 0) + (cnt2 != null ? cnt2 : 0), false);
        return accumulator1;
    }

    @SuppressWarnings("unchecked")
    private Aggregatable corr_combine(Aggregatable accumulator1, Aggregatable accumulator2) {
        accumulator1 = cov_combine(accumulator1, accumulator2);
        // accumulator1's StatCounters are copied in first. Each of accumulator2's fields is then
        // merged into the counter taken from accumulator1, or added as is when accumulator1 has no
        // counter for that field.
        Map<String, StatCounter> combinedSS = new HashMap<>();
        Map<String, StatCounter> stats1 = (Map<String, StatCounter>)getStatsValue(accumulator1, null, targetStatField, false);
        if (stats1 != null) {
            combinedSS.putAll(stats1);
        }
        Map<String, StatCounter> stats2 = (Map<String, StatCounter>)getStatsValue(accumulator2, null, targetStatField, false);
        if (stats2 != null) {
            for (Map.Entry<String, StatCounter> e : stats2.entrySet()) {
                StatCounter stat1 = combinedSS.get(e.getKey());
                if (stat1 == null) {
                    combinedSS.put(e.getKey(), e.getValue());
                } else {
                    stat1.merge(e.getValue());
                }
            }
        }
        setStatsValue(accumulator1, null, targetStatField, combinedSS, false);
        return accumulator1;

    }

    /**
     * Build a row of values. If there are no valid numeric values in a row, return null.
     * @param result accumulator
     * @param event data record
     * @return valid double values or null
     */
    private double[] getCovarianceRow(Aggregatable result, Aggregatable event) {
        // Missing values and strings that do not parse as a double count as 0, but the row is kept
        // if at least one field was numeric. With fields a and b, a=3 and b="x" gives [3.0, 0.0];
        // both missing gives null, and cov skips the event.
        double[] res = new double[sourceFields.size()];
        boolean valid = false;
        for (int i = 0; i < sourceFields.size(); i++) {
            Object v = getFirstFieldValue(result, event, sourceFields.get(i), inputFromEvent);
            if (v == null) {
                res[i] = 0;
            } else {
                if (v instanceof Number) {
                    res[i] = ((Number)v).doubleValue();
                    valid = true;
                } else {
                    try {
                        Double d = Double.parseDouble(String.valueOf(v));
                        res[i] = d;
                        valid = true;
                    } catch (Exception e) {
                        res[i] = 0;
                    }
                }
            }
        }
        if (!valid) {
            return null;
        } else {
            return res;
        }
    }

    public Aggregatable cov(Aggregatable result, Aggregatable event) {
        double[] row = getCovarianceRow(result, event);
        if (row == null) {
            // ignore event
            if (spec.mapper) {
                return event;
            } else {
                return result;
            }
        }
        // Created on the first valid row, then updated in place by each later row.
        StorelessCovariance ss = (StorelessCovariance)getStatsValue(result, event, targetCovField);
        if (ss == null) {
            ss = new StorelessCovariance(sourceFields.size());
            setStatsValue(result, event, targetCovField, ss);
        }
        ss.increment(row);
        // Accepted rows are counted separately because cov_finish reports nothing below two rows.
        Integer cnt = (Integer) getStatsValue(result, event, targetCounterField);
        int count = cnt != null ? cnt.intValue() : 0;
        count++;
        setStatsValue(result, event, targetCounterField, count);
        // Stored so corr can read back the exact row this call accepted.
        setStatsValue(result, event, targetRowField, row);

        // output partial result
        if (spec.mapper || outputToEvent) {
            // set the partial result in the event
            if (spec.type.equals(F_COVARIANCE)) {
                // Only covariance writes its partial result here. Correlation calls cov as its
                // first step and writes its own output in corr_finish, which also needs the
                // StatCounters.
                cov_finish(event, true);
            }
        }
        if (spec.mapper) {
            return event;
        } else {
            return result;
        }
    }

    @SuppressWarnings("unchecked")
    public Aggregatable corr(Aggregatable result, Aggregatable event) {
        // cov runs first and stores the row that is read back below. The row of an earlier event
        // is cleared first, so an event that cov ignores is ignored here too.
        setStatsValue(result, event, targetRowField, null);
        // In mapper mode cov returns the event, so from here on result refers to the event.
        result = cov(result, event);
        double[] row = (double[])getStatsValue(result, event, targetRowField);
        if (row == null) { // ignore
            if (spec.mapper) {
                return event;
            } else {
                return result;
            }
        }
        // Created on the first valid row with one StatCounter per source field, so the lookup in
        // the loop below finds a counter for every field.
        Map<String, StatCounter> stdevs = (Map<String, StatCounter>)getStatsValue(result, event, targetStatField);
        if (stdevs == null) {
            stdevs = new HashMap<>();
            for (String f : sourceFields) {
                stdevs.put(f, new StatCounter());
            }
            setStatsValue(result, event, targetStatField, stdevs);
        }
        for (int i = 0; i < sourceFields.size(); i++) {
            StatCounter sd = stdevs.get(sourceFields.get(i));
            // Adds this row's value to that field's running statistics, including the 0 used for a
            // missing or unparsable field.
            sd.merge(row[i]);
        }

        // output partial result
        if (spec.mapper || outputToEvent) {
            // set the partial result in the event
            corr_finish(event);
        }
        if (spec.mapper) {
            return event;
        } else {
            return result;
        }
    }

    public Aggregatable finishCombine(Aggregatable result) {
        switch (spec.type) {
            case F_COVARIANCE:
                cov_finish(result, true);
                break;
            case F_CORRELATION:
                corr_finish(result);
                break;
        }
        return result;
    }

    /**
     * Returns the covariance state once at least two rows have been counted, otherwise null. With
     * store true it clears the stats and writes one field per unordered pair from the upper
     * triangle of getData. For fields x, y, z and target c, the fields are x.y.c, x.z.c and y.z.c.
     */
    public StorelessCovariance cov_finish(Aggregatable result, boolean store) {
        Integer cnt = (Integer)getStatsValue(result, null, targetCounterField, false);
        StorelessCovariance ss = (StorelessCovariance)getStatsValue(result, null, targetCovField, false);
        if (store) {
            // The stats are cleared before the count check, so a result with fewer than two rows
            // still loses its stats.
            clearStats(result, null, false);
        }
        if (cnt == null || ss == null) {
            return null;
        }
        int count = cnt != null ? cnt : 0;
        if (count < 2) {
            return null;
        }
        if (store) {
            double[][] data = ss.getData();
            for (int i = 0; i < sourceFields.size(); i++) {
                for (int j = i + 1; j < sourceFields.size(); j++) {
                    result.addField(sourceFields.get(i) + "." + sourceFields.get(j) + "." + targetField, data[i][j]);
                }
            }
        }
        return ss;
    }

    @SuppressWarnings("unchecked")
    public void corr_finish(Aggregatable result) {
        // store false leaves the stats in place, so the StatCounters can still be read before
        // clearStats removes everything.
        StorelessCovariance ss = cov_finish(result, false);
        Map<String, StatCounter> stddevs = (Map<String, StatCounter>)getStatsValue(result, null, targetStatField, false);
        clearStats(result, null, false);
        if (ss == null) {
            return;
        }
        if (stddevs == null) {
            return;
        }
        double[][] data = ss.getData();
        for (int i = 0; i < sourceFields.size(); i++) {
            for (int j = i + 1; j < sourceFields.size(); j++) {

                // Stays NaN unless both sample standard deviations are non-zero; a field that is
                // constant over all rows leaves NaN. Otherwise it is the covariance divided by
                // their product, so covariance 6 with deviations 2 and 3 gives 1.0.
                double res = Double.NaN;
                double devX = stddevs.get(sourceFields.get(i)).sampleStdev();
                double devY = stddevs.get(sourceFields.get(j)).sampleStdev();
                if (!(devX == Double.NaN || devY == Double.NaN || devX == 0 || devY == 0)) {
                    // correlation value
                    res = data[i][j] / (devX * devY);
                }
                result.addField(sourceFields.get(i) + "." + sourceFields.get(j) + "." + targetField, res);
            }
        }
    }

}
