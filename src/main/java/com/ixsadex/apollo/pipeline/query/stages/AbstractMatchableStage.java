/*
 * Base for query stages that pick the rules whose keywords match a query text. getQueryParam reads
 * the query from the request parameter named in the stage config. collectMatches tests each rule
 * against that query using the rule's strategy, keeps the ones that match, and sorts them with the
 * comparator this instance holds.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.query.MatcherHelper;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.match.MatchableRule;
import com.ixsadex.apollo.pipeline.query.match.MatchableRuleComparator;
import com.ixsadex.apollo.pipeline.query.match.MatchableStageConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMatchableStage<T extends StageConfig & MatchableStageConfig> extends QueryStage<T> {

  private static final Logger LOG = LoggerFactory.getLogger(AbstractMatchableStage.class);

  /**
   * Built once per stage instance in the initializer below and reused by orderMatches on every
   * call.
   */
  private final MatchableRuleComparator comparator;

  {
    comparator = new MatchableRuleComparator();
  }

  protected AbstractMatchableStage(StageAssistFactoryParams params) {
    super(params);
  }

  protected Optional<String> getQueryParam(QueryRequestAndResponse message, T stageConfig) {
    // Yields an empty Optional when getFirstParam returns null, for example when the parameter is
    // absent.
    return Optional.ofNullable(message.request.getFirstParam(stageConfig.getQueryParam()));
  }

  protected <R extends MatchableRule> List<R> collectMatches(String query, Collection<R> rules) throws Exception {

    // Query tokens and phrases are computed once before the loop and shared by every rule, so the
    // query is not reprocessed per rule.
    Collection<String> queryTokens = MatcherHelper.tokenize(query);
    Collection<String> queryPhrases = MatcherHelper.shinglefy(query, 2, 3);
    List<R> matchedRules = new ArrayList<>();

    for (R rule : rules) {

      // A null strategy makes this switch throw NullPointerException; any strategy without a case
      // below adds nothing.
      switch (rule.getStrategy()) {
        case EXACT:
          // Compares the raw query and keyword with equals, so case and spacing must match
          // exactly.
          if (query.equals(rule.getKeyword())) {
            matchedRules.add(rule);
          }
          break;
        case MATCH:
          Collection<String> mustMatch = MatcherHelper.tokenize(rule.getKeyword());
          // Every keyword token must appear among the query tokens, in any order. A keyword
          // tokenizing to [a, b] matches a query tokenizing to [b, c, a]. A keyword with no tokens
          // matches any query, because containsAll on an empty collection is true.
          if (queryTokens.containsAll(mustMatch)) {
            matchedRules.add(rule);
          }
          break;
        case PHRASE:
          final String normalizedKeyword = MatcherHelper.normalize(rule.getKeyword());
          if (queryPhrases.contains(normalizedKeyword)) {
            matchedRules.add(rule);
          }
          break;
        case REGEX:
          // The pattern is compiled for each rule on each call. matches() requires the whole query
          // to match, not just a substring.
          final Pattern p = MatcherHelper.compileRegex(rule.getKeyword());
          if (p.matcher(query).matches()) {
            matchedRules.add(rule);
          }
          break;
      }
    }

    // Sort the matches with the rule comparator
    orderMatches(matchedRules);

    return matchedRules;
  }

  protected void orderMatches(List<? extends MatchableRule> matchedRules) {
    // Sorts the caller's list in place; Collections.sort is stable, so rules the comparator ranks
    // equal keep their input order.
    Collections.sort(matchedRules, comparator);
  }
}
