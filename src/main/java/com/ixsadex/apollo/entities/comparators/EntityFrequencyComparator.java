package com.ixsadex.apollo.entities.comparators;

import com.ixsadex.apollo.entities.EntityFrequency;

import java.io.Serializable;
import java.util.Comparator;

/**
 * An order of entity frequencies, used to sort them for output.
 */
public abstract class EntityFrequencyComparator implements Comparator<EntityFrequency>, Serializable {
  private static final long serialVersionUID = 1L;
}
