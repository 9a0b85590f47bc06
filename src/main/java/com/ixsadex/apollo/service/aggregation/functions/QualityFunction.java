/*
 * Scores how well ranking B agrees with ranking A on each event for the metric named by the spec
 * type, then averages the scores. map turns the ranking_a and ranking_b fields into rankings cut
 * at n, merge scores one event and folds the number into an ExtendedStatCounter kept on the
 * accumulator, combine joins two partial accumulators, and finishCombine replaces the counter with
 * its mean in targetField.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationFunctionBase;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;

public class QualityFunction extends AggregationFunctionBase {
    public final static String RANKING_A = "ranking_a";
    public final static String RANKING_B = "ranking_b";

    private int n;

    public QualityFunction(FunctionSpec spec, AggregationType aggregationType) {
        super(spec, aggregationType);

        // n defaults to 10 and must lie in 1..100; e.g. a spec with n=0 or n=101 fails at
        // construction.
        this.n = getNumericParam("n", 10).intValue();
        if (n < 1 || n > 100)
            throw new IllegalArgumentException("n must be between 1 and 100, but was "+n);
    }

    public Aggregatable map(Aggregatable event) {
        // Both fields get the same cutoff n that the metrics in merge use.
        RankingUtils.convertRankings(event, RANKING_A, n);
        RankingUtils.convertRankings(event, RANKING_B, n);

        return event;
    }

    @Override
    public Aggregatable merge(Aggregatable accumulator, Aggregatable value) {
        double val = 0.0d;

        if ("batman".equals(value.getFirstFieldValue("query_s"))) {
            LOG.info("ping");
        }

        // The casts expect these fields to hold Rankings objects; any other non-null type throws
        // ClassCastException.
        Rankings ranking_a = (Rankings) value.getFirstFieldValue(RANKING_A);
        Rankings ranking_b = (Rankings) value.getFirstFieldValue(RANKING_B);

        // if B is null then ignore
        if (ranking_b != null && !ranking_b.isEmpty()) {

            // if A is null then use a fake set of rankings using the ranking from source B
            if (ranking_a == null || ranking_a.isEmpty()) {
                ranking_a = ranking_b.getFakeFullRankings("_fake_id", true);
            }

            // evaluate sources A vs B based on metric
            switch (spec.type) {
                case "precision":
                    val = RankingUtils.precisionAt(ranking_a, ranking_b, n);
                    break;
                case "recall":
                    val = RankingUtils.recallAt(ranking_a, ranking_b, n);
                    break;
                case "map":
                    val = RankingUtils.mapAt(ranking_a, ranking_b, n);
                    break;
                case "mrr":
                    val = RankingUtils.mrrAt(ranking_b, n);
                    break;
                case "ndcg":
                    val = RankingUtils.ndcgAt(ranking_a, ranking_b, n);
                    break;
            }


            // store this evaluation value
            ExtendedStatCounter ss = (ExtendedStatCounter)getStatsValue(accumulator, value, targetField, outputToEvent);
            // The first scored event for an accumulator creates its counter and later events add
            // to it; events with a null or empty B never create one.
            if (ss == null) {
                ss = new ExtendedStatCounter();
                setStatsValue(accumulator, value, targetField, ss, outputToEvent);
            }
            ss.merge(val);

        }

        return accumulator;
    }

    // merges the stats of the second accumulator into the first
    public Aggregatable combine(Aggregatable accumulator1, Aggregatable accumulator2) {

        ExtendedStatCounter ss1 = (ExtendedStatCounter)getStatsValue(accumulator1, null, targetField, false);
        ExtendedStatCounter ss2 = (ExtendedStatCounter)getStatsValue(accumulator2, null, targetField, false);

        // If only the second has stats, the first adopts that counter object; if neither has any,
        // nothing changes.
        if (ss1 == null) {
            if (ss2 != null)
                setStatsValue(accumulator1, null, targetField, ss2, false);
        } else {
            if (ss2 != null)
                ss1.merge(ss2);
        }


        return accumulator1;
    }

    public Aggregatable finishCombine(Aggregatable result) {
        ExtendedStatCounter ss = (ExtendedStatCounter)getStatsValue(result, null, targetField, false);
        if (ss!=null) {
            // The result is the mean of the per-event scores, e.g. scores 1.0, 0.5 and 0.0 give
            // 0.5; with no counter, targetField is not written here.
            result.setField(targetField, ss.getStat().mean());
        }

        clearStats(result, null);

        return result;
    }

}
