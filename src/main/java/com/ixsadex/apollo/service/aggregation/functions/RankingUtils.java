/*
 * Computes ranking metrics at a cutoff k (precision, recall, MAP, MRR and NDCG) over Rankings
 * objects, and converts raw id fields on an event into Rankings. The label-based metrics first
 * reduce the predictions with getOnlyRelevant, so a non-null slot marks a hit at that rank. They
 * then count or weight those hits. Null or empty inputs are logged and scored as 0.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.common.chars.BytesCharSequence;

import java.util.List;
import java.util.Set;

import org.apache.commons.math3.util.FastMath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// this is a class made to hold ranking utility methods accounting for gaps etc
public class RankingUtils {
  private static final Logger LOG = LoggerFactory.getLogger(RankingUtils.class);

  // pre-computed gains cache for diminishing log gains (helps with NDCG calculations)
  private static final double[] gains = new double[100];

  static {
    // Sized 100 to match the largest Rankings capacity; later positions fall back to computing
    // gain directly.
    for (int i = 0; i < gains.length; i++) {
      gains[i] = gain(i);
    }
  }

  private static final double gain(int i) {
    // Uses the natural log, which is fine because NDCG is a ratio of two sums of these gains and
    // the log base cancels. For example, gain(0)=1/ln 2≈1.443 and gain(1)=1/ln 3≈0.910.
    return 1.0 / FastMath.log(i + 2);
  }

  public static void convertRankings(Aggregatable event, String key, int k) {
    List<Object> values = event.getFieldValues(key);
    if (values.isEmpty()) {
      return;
    }
    Object v = values.get(0);
    if (v instanceof Rankings) {
      // already converted
      event.setField(key, v);
    } else {
      // convert IDs to Rankings
      Rankings r = new Rankings(k);
      if (values.size() == 1) {
        // the assumption is that the incoming ids are comma or whitespace separated
        String[] vals = String.valueOf(v).split("[,\\s]");
        // rank advances only on non-empty tokens, so 'a, b' splits into a, empty, b and gives a
        // rank 1 and b rank 2. Tokens beyond k are dropped by addRanking.
        int rank = 0;
        for (int i = 0; i < vals.length; i++) {
          if (!vals[i].isEmpty()) {
            r.addRanking(BytesCharSequence.of(vals[i]), ++rank);
          }
        }
      } else {
        for (int i = 0; i < values.size(); i++) {
          Object val = values.get(i);
          if (val == null || String.valueOf(val).isEmpty()) {
            continue;
          }
          // Here the rank is the list position, so null or empty entries leave gaps instead of
          // moving later ids up.
          r.addRanking(BytesCharSequence.of(String.valueOf(val)), i + 1);
        }
      }
      event.setField(key, r);
    }
  }

  public static double precisionAt(Rankings labels, Rankings predictions, int k) {
    if (labels == null || labels.isEmpty()) {
      LOG.warn("Empty ground truth set for predictions " + predictions);
      return 0d;
    }
    if (predictions == null) {
      LOG.warn("Missing predictions for labels " + labels);
      return 0d;
    }
    Rankings relevant = predictions.getOnlyRelevant(labels, k);
    // The denominator is the predictions' capacity, not the hit count. For example, capacity 5
    // with 2 hits in the top k gives 0.4.
    return ((double) relevant.getCount() / (double) relevant.size());
  }

  public static double recallAt(Rankings labels, Rankings predictions, int k) {
    if (labels == null || labels.isEmpty()) {
      LOG.warn("Empty ground truth set for predictions " + predictions);
      return 0d;
    }
    if (predictions == null) {
      LOG.warn("Missing predictions for labels " + labels);
      return 0d;
    }
    Rankings relevant = predictions.getOnlyRelevant(labels, k);

    // Hits are divided by the smaller of the labels' capacity and k.
    return ((double) relevant.getCount() / (double) Math.min(labels.size(), k));
  }

  public static double mapAt(Rankings labels, Rankings predictions, int k) {
    if (labels == null || labels.isEmpty()) {
      LOG.warn("Empty ground truth set for predictions " + predictions);
      return 0;
    }
    if (predictions == null) {
      LOG.warn("Missing predictions for labels " + labels);
      return 0;
    }
    Rankings relevant = predictions.getOnlyRelevant(labels, k);

    int cnt = 0;
    double precSum = 0d;
    // relevant is a clone of predictions, so both arrays have the same length and the index stays
    // in range.
    int len = Math.min(predictions.rankings.length, k);
    for (int i = 0; i < len; i++) {
      CharSequence id = relevant.rankings[i];
      if (id == null) {
        continue;
      }
      cnt++;
      // rank position is @i+1 and relevant document count is @cnt
      precSum += (cnt / (double) (i + 1));
    }
    // For example, hits at ranks 1 and 3 add 1/1 + 2/3 ≈ 1.667, and that sum is then divided by
    // the labels' capacity.
    return precSum / labels.size();
  }

  public static double mrrAt(Rankings predictions, int k) {
    if (predictions == null || predictions.isEmpty()) {
      LOG.warn("Empty predictions, ignoring");
      return 0d;
    }
    // Any filled slot counts as a hit. rank stays -1 when no slot within len is filled, and rr
    // turns that into 0.
    int len = Math.min(predictions.rankings.length, k);
    int rank = -1;
    for (int i = 0; i < len; i++) {
      if (predictions.rankings[i] != null) {
        rank = i + 1;
        break;
      }
    }
    return rr(rank, len);
  }

  public static double rr(int rank, int limit) {
    // Covers both the no-hit value -1 and ranks past the cutoff.
    if (rank < 1 || rank > limit) {
      return 0d;
    }
    return 1d / rank;
  }

  public static double ndcgAt(Rankings labels, Rankings predictions, int k) {
    if (labels == null || labels.isEmpty()) {
      LOG.warn("Empty ground truth set for predictions " + predictions);
      return 0d;
    }
    if (predictions == null) {
      LOG.warn("Missing predictions for labels " + labels);
      return 0d;
    }
    Set<CharSequence> labelsSet = labels.getRankingSet();
    int labelsSize = labels.size();
    // Iterates far enough to cover both the predictions and the ideal ranking, capped at k.
    int len = Math.min(Math.max(predictions.rankings.length, labelsSize), k);
    double maxDcg = 0;
    double dcg = 0;

    for (int i = 0; i < len; i++) {
      // discount
      double gain = i < gains.length ? gains[i] : gain(i);
      // relevance
      CharSequence id = i < predictions.rankings.length ? predictions.rankings[i] : null;
      if (id != null && labelsSet.contains(id)) {
        dcg += gain;
      }
      if (i < labelsSize) {
        // sum only up to the size of the gold set
        maxDcg += gain;
      }
    }
    // For example, take labels {a,b} with capacity 2, predictions [a,x,b] and k=3. Then
    // dcg=1/ln2+1/ln4≈2.164, maxDcg=1/ln2+1/ln3≈2.353, and the result is ≈0.92.
    return dcg / maxDcg;
  }
}
