/*
 * Configures a stage that returns suggested redirect URLs for matching search terms without
 * issuing an HTTP redirect. Each LandingPageRule pairs a keyword and match mode, both stored by
 * AbstractMatchableRule, with the URL to return. The overridden getters expose the rule list and
 * the query parameter to match against through MatchableStageConfig. Jackson builds both classes
 * through their annotated constructors. A missing rule list becomes empty, while queryParam and
 * matchCount stay null when omitted, because their schema defaults are not applied here.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.query.match.MatchStrategy;
import com.ixsadex.apollo.pipeline.query.match.MatchableStageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.IntegerProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.Collections;
import java.util.List;

@JsonTypeName(LandingPageStageConfig.TYPE)
@Schema(
    type = LandingPageStageConfig.TYPE,
    title = "Landing Pages",
    description = "Configure landing pages (redirects) for certain search terms. This does not cause a HTTP 3xx redirect, but simply returns suggested URLs for redirection",
    category = "Results Relevancy",
    categoryPriority = 6
)
public class LandingPageStageConfig extends StageConfig implements MatchableStageConfig {

  /**
   * Fixes the Java serialization version for this class.
   */
  private static final long serialVersionUID = -3285623756268213558L;
  public static final String TYPE = "landing-pages";
  
  @SchemaProperty(
      title = "Query Parameter for Matching",
      defaultValue = "q"
  )
  private final String queryParam;
  
  /**
   * The minimum of 1 and the default of 1 are declared for the schema only; the constructor stores
   * any value, null included.
   */
  @SchemaProperty(
      title = "Maximum Matches",
      defaultValue = "1"
  )
  @IntegerProperty(minimum = 1)
  private final Integer matchCount;

  /**
   * Never null after construction: either an unmodifiable view of the given rules or an empty
   * list.
   */
  @SchemaProperty(title = "Landing Page Rules")
  private final List<LandingPageRule> rules;
  
  @JsonCreator
  public LandingPageStageConfig(@JsonProperty("id") String id,
                                @JsonProperty("queryParam") String queryParam,
                                @JsonProperty("matchCount") Integer matchCount,
                                @JsonProperty("rules") List<LandingPageRule> rules) {
    super(id);
    this.queryParam = queryParam;
    this.matchCount = matchCount;
    if (rules != null) {
      // Wraps without copying, so callers cannot modify the rules through getRules, but changes to
      // the original list would still show.
      this.rules = Collections.unmodifiableList(rules);
    } else {
      this.rules = Collections.emptyList();
    }
  }

  @Override
  @JsonProperty("queryParam")
  public String getQueryParam() {
    return queryParam;
  }

  @JsonProperty("matchCount")
  public Integer getMatchCount() {
    return matchCount;
  }

  @Override
  @JsonProperty("rules")
  public List<LandingPageRule> getRules() {
    return rules;
  }
  
  /**
   * A single landing-page rule; the keyword and match mode are kept by AbstractMatchableRule, and
   * toString reads them back through getKeyword and getStrategy.
   */
  public static class LandingPageRule extends AbstractMatchableRule {
    @SchemaProperty(
        title = "Redirect URL",
        description = "The URL to return for the redirect. For 'regex' match types, the URL can contain %s characters which will get populated by the regex capture groups. If your URL contains a literal %, you need to use two of them instead of one (%%)",
        required = true
    )
    private final String url;

    /**
     * The JSON property for the match strategy is named "mode", and it is passed to the superclass
     * together with the keyword.
     */
    @JsonCreator
    public LandingPageRule(@JsonProperty("keyword") String keyword,
                           @JsonProperty("mode") MatchStrategy mode,
                           @JsonProperty("url") String url) {
      super(keyword, mode);
      this.url = url;
    }

    @JsonProperty("url")
    public String getUrl() {
      return url;
    }

    @Override
    public String toString() {
      return "LandingPageRule{" +
          "keyword='" + getKeyword() + '\'' +
          ", mode=" + getStrategy() +
          ", url='" + getUrl() + '\'' +
          '}';
    }
  }
}
