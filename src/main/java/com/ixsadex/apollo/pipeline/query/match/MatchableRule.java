package com.ixsadex.apollo.pipeline.query.match;

/**
 * A rule that applies when the query matches its keyword by its strategy.
 */
public interface MatchableRule {
  String getKeyword();

  MatchStrategy getStrategy();
}
