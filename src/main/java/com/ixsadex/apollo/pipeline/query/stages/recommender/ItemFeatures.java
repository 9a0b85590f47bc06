/*
 * Holds item vectors keyed by item ID and scores each item against a user vector by dot product,
 * keeping only the highest-scoring numItems.
 */
package com.ixsadex.apollo.pipeline.query.stages.recommender;

import com.github.fommil.netlib.BLAS;
import com.ixsadex.apollo.common.recommendation.DocumentResult;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class ItemFeatures {
    protected final Map<String, double[]> itemVectors;
    final int featureLength;

    public ItemFeatures(Map<String, double[]> itemVectors, int featureLength) {
      this.itemVectors = itemVectors;
      this.featureLength = featureLength;
    }

    /**
     * The set is ordered by descending weight, then descending docId, so last() is the lowest kept
     * item. Once the set is full, a new item replaces that item only if it scores strictly higher.
     * With numItems 2 and scores 0.5, 0.9, 0.7, the set goes {0.9, 0.5}, then {0.9, 0.7}. numItems
     * must be at least 1, because otherwise last() is called on an empty set.
     */
    public List<DocumentResult> getRecommendedItems(double[] userVector, int numItems) {
      Comparator<DocumentResult> comparator = Comparator
          .comparingDouble((DocumentResult o) -> o.getWeight())
          .thenComparing(DocumentResult::getDocId);
      SortedSet<DocumentResult> items = new TreeSet<>(comparator.reversed());

      for (Map.Entry<String, double[]> entry : itemVectors.entrySet()) {
        // Uses only the first featureLength entries of each array with stride 1, so both vectors
        // need at least that length.
        double d = BLAS.getInstance().ddot(featureLength, userVector, 1, entry.getValue(), 1);
        if (items.size() < numItems) {
          items.add(new DocumentResult(entry.getKey(), d));
        } else {
          if (items.last().getWeight() < d) {
            items.remove(items.last());
            items.add(new DocumentResult(entry.getKey(), d));
          }
        }
      }
      return new ArrayList<>(items);
    }

    public Map<String, double[]> getItemVectors() {
      return itemVectors;
    }
  }
