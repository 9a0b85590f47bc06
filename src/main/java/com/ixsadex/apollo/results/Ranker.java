package com.ixsadex.apollo.results;

import com.ixsadex.apollo.entities.EntityFrequency;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Weights entities linked from a graph neighbourhood: every occurrence counts, and occurrences
 * on vertices closer to the seed (lower index in the adjacency list, 0 being the seed itself)
 * count more.
 */
public class Ranker {
  /** Extra weight of an occurrence on the seed; it halves, thirds... further out. */
  static final int PROXIMITY_BOOST = 10;

  private Ranker() {
  }

  public static void updateLinkedEntityWeights(LinkedHashMap<String, EntityFrequency> linkedEntities,
                                               List<String> targetEntities, String targetField, int adjacencyIndex) {
    if (targetEntities == null) {
      return;
    }
    int weight = 1 + PROXIMITY_BOOST / (Math.max(adjacencyIndex, 0) + 1);
    for (String entity : targetEntities) {
      if (entity == null || entity.isEmpty()) {
        continue;
      }
      EntityFrequency frequency = linkedEntities.get(entity);
      if (frequency == null) {
        linkedEntities.put(entity, new EntityFrequency(entity, weight, targetField));
      } else {
        frequency.addAndGet(weight);
      }
    }
  }
}
