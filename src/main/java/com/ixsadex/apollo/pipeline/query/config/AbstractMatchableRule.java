/*
 * Holds the keyword and match strategy that concrete matchable rules share, and returns them
 * through the MatchableRule getters. Both fields are final and set once by the subclass
 * constructor.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.pipeline.query.match.MatchStrategy;
import com.ixsadex.apollo.pipeline.query.match.MatchableRule;
import com.ixsadex.apollo.pipeline.schema.Annotations;

public abstract class AbstractMatchableRule implements MatchableRule {
  @Annotations.SchemaProperty(title = "Keyword", description = "Search keywords to match on.", required = true)
  private final String keyword;

  @Annotations.SchemaProperty(title = "Match Strategy", description = "How to match the keywords.", required = true, defaultValue = "exact")
  private final MatchStrategy mode;

  protected AbstractMatchableRule(String keyword, MatchStrategy mode) {
    this.keyword = keyword;
    this.mode = mode;
  }

  /**
   * The strategy is kept in a field named mode, so it serializes under "mode" rather than
   * "strategy", matching the schema property name.
   */
  @Override
  @JsonProperty("mode")
  public MatchStrategy getStrategy() {
    return mode;
  }

  @Override
  @JsonProperty("keyword")
  public String getKeyword() {
    return keyword;
  }
}
