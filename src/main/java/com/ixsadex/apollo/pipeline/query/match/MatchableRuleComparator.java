package com.ixsadex.apollo.pipeline.query.match;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders matched rules from the most to the least specific: exact matches first, then phrase,
 * term and regex matches; within a strategy, longer keywords first, then by keyword.
 */
public class MatchableRuleComparator implements Comparator<MatchableRule>, Serializable {
  private static final long serialVersionUID = 1L;

  @Override
  public int compare(MatchableRule a, MatchableRule b) {
    int byStrategy = Integer.compare(rank(a.getStrategy()), rank(b.getStrategy()));
    if (byStrategy != 0) {
      return byStrategy;
    }
    int lengthA = a.getKeyword() == null ? 0 : a.getKeyword().length();
    int lengthB = b.getKeyword() == null ? 0 : b.getKeyword().length();
    if (lengthA != lengthB) {
      return Integer.compare(lengthB, lengthA);
    }
    return Comparator.nullsLast(Comparator.<String>naturalOrder()).compare(a.getKeyword(), b.getKeyword());
  }

  private static int rank(MatchStrategy strategy) {
    if (strategy == null) {
      return Integer.MAX_VALUE;
    }
    switch (strategy) {
      case EXACT:
        return 0;
      case PHRASE:
        return 1;
      case MATCH:
        return 2;
      default:
        return 3;
    }
  }
}
