package com.ixsadex.apollo.pipeline.query.match;

import java.util.List;

/**
 * Configuration of a stage that matches the query, read from a request parameter, against rules.
 */
public interface MatchableStageConfig {
  String getQueryParam();

  List<? extends MatchableRule> getRules();
}
