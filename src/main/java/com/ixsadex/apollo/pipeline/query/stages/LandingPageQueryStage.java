/*
 * Matches the request's query text against the configured landing-page rules and turns up to the
 * configured number of matched rules into URLs. The list is stored in the shared context under the
 * landing-pages key. A response transformer is also installed in the context that appends the same
 * list to the response when it runs. Any transformer already in the context is wrapped rather than
 * replaced, so it still runs first, and the message itself passes through unchanged.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.google.common.base.Function;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.query.MatcherHelper;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.Response;
import com.ixsadex.apollo.pipeline.query.config.LandingPageStageConfig;
import com.ixsadex.apollo.pipeline.query.match.MatchStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoDiscover(type = "landing-pages")
public class LandingPageQueryStage extends AbstractMatchableStage<LandingPageStageConfig> {
   public final static String LANDING_PAGES_PROPERTY = "landing-pages";
   private final static Logger LOG = LoggerFactory.getLogger(LandingPageQueryStage.class);

   @Inject
   public LandingPageQueryStage(
         @Assisted StageAssistFactoryParams params) {
      super(params);
   }

   @Override
   public QueryRequestAndResponse process(final QueryRequestAndResponse message, Context context) throws Exception {
      // With no query parameter there is nothing to match, so neither the shared list nor the
      // transformer is set.
      Optional<String> queryParam = getQueryParam(message, getConfiguration());
      if (!queryParam.isPresent()) {
         return message;
      }

      String q = queryParam.get();
      List<LandingPageStageConfig.LandingPageRule> matchedRules = collectMatches(q, getConfiguration().getRules());


      // Caps the result at matchCount without overrunning the list: 5 matches with a count of 3
      // keep 3, while 2 matches keep both.
      int toIndex = Math.min(matchedRules.size(), getConfiguration().getMatchCount());

      List<LandingPageStageConfig.LandingPageRule> truncatedRules = matchedRules.subList(0, toIndex);
      List<String> redirectUrls = new ArrayList<>();
      for (LandingPageStageConfig.LandingPageRule rule: truncatedRules) {
         String url;
         // Only REGEX rules treat the rule URL as a format string filled from the query; other
         // strategies use the URL verbatim.
         if (rule.getStrategy().equals(MatchStrategy.REGEX)) {
            url = matchRegex(rule.getKeyword(), q, rule.getUrl());
         } else {
            url = rule.getUrl();
         }

         redirectUrls.add(url);
      }
      context.setShared(LANDING_PAGES_PROPERTY, redirectUrls);

      // The current transformer must be read before setShared below replaces it; the new
      // transformer keeps it in this final variable and calls it before adding its own URLs.
      final Function<QueryRequestAndResponse, QueryRequestAndResponse> transformer =
            context.getProperty("responseTransformer", Function.class);
      context.setShared("responseTransformer", new Function<QueryRequestAndResponse, QueryRequestAndResponse>() {
         @Nullable
         @Override
         public QueryRequestAndResponse apply(@Nullable QueryRequestAndResponse input) {
            if (transformer != null) {
               input = transformer.apply(input);
            }

            if (input == null) {
               return null;
            }

            if (input.response.isPresent()) {
               Response response = input.response.get();
               // An empty list appends nothing, so a query that matched no rules leaves the
               // response untouched.
               if (redirectUrls != null && redirectUrls.size() > 0) {
                  response.getInnerResponse().appendStringList(LANDING_PAGES_PROPERTY, redirectUrls);
               }
            }

            return input;
         }
      });


      return message;
   }

   /**
    * Capturing groups become the format arguments in order: keyword shoes-(\w+), query shoes-red
    * and URL /shop/%s give /shop/red. Without groups, the whole matched text is the only argument.
    * If the pattern finds nothing in the query, group throws IllegalStateException.
    */
   protected String matchRegex(final String keyword, final String query, final String ruleUrl) throws ExecutionException {
      Pattern pattern = MatcherHelper.compileRegex(keyword);
      Matcher m = pattern.matcher(query);
      int count = m.groupCount();
      if (count > 0) {
         m.find();
         String[] groups = new String[count];
         for(int i=0; i<count; i++) {
            groups[i] = m.group(i+1);
         }
         return String.format(ruleUrl, (Object[]) groups);
      } else {
         m.find();
         return String.format(ruleUrl, m.group(0));
      }

   }
}
