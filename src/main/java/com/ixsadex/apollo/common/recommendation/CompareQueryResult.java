/*
 * Sorts QueryResult objects by float weight, highest first, e.g. 0.9 before 0.2.
 */
package com.ixsadex.apollo.common.recommendation;

import java.io.Serializable;
import java.util.Comparator;

/** Orders query results by weight, highest first. */
public class CompareQueryResult implements Comparator<QueryResult>, Serializable {
  private static final long serialVersionUID = 1L;

  @Override
  public int compare(QueryResult a, QueryResult b) {
    // Arguments are swapped to get descending order.
    return Float.compare(b.getWeight(), a.getWeight());
  }
}
