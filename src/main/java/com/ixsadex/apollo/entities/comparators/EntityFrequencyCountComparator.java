package com.ixsadex.apollo.entities.comparators;

import com.ixsadex.apollo.entities.EntityFrequency;

/**
 * Highest frequency first; equal frequencies in the entities' text order, so the order is stable.
 */
public class EntityFrequencyCountComparator extends EntityFrequencyComparator {
  private static final long serialVersionUID = 1L;

  @Override
  public int compare(EntityFrequency a, EntityFrequency b) {
    int byCount = Integer.compare(b.get(), a.get());
    return byCount != 0 ? byCount : String.valueOf(a.getEntity()).compareTo(String.valueOf(b.getEntity()));
  }
}
