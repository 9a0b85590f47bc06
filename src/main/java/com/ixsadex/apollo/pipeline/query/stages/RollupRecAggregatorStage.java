/*
 * Stage that rolls up a search response found in the context into a list of weighted document
 * results and stores that list back in the context. The configuration names the context key of the
 * SearchAPI.SearchResponse, the rollup and weight fields, a weight-function name, sort, maximum
 * rows and the result key. An optional JEXL weight expression is compiled once per stage and given
 * to a new SolrDocumentAggregator on every call. IDs found under an exclude key are passed to the
 * aggregator to leave out. The message passes through unchanged.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.recommendation.DocumentResult;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.config.RollupRecAggregatorStageConfig;
import com.ixsadex.apollo.solr.client.SearchAPI;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoDiscover(type = "rollup-rec-aggr")
public class RollupRecAggregatorStage extends QueryStage<RollupRecAggregatorStageConfig> {
    private static Logger LOG = LoggerFactory.getLogger(SolrQueryStage.class);

    /**
     * One engine is shared by all instances. It caches up to 10 parsed expressions and exposes
     * java.lang.Math under the "math" namespace, for example math:log(x). It runs non-strict, and
     * silent mode is on only when debug logging is off.
     */
    private static final JexlEngine jexl = new JexlBuilder().cache(10)
            .namespaces(Collections.singletonMap("math", Math.class)).strict(false)
            .silent(!LOG.isDebugEnabled()).create();

    /**
     * Empty when no weightExpression is configured; otherwise parsed once here and reused for
     * every query.
     */
    private final Optional<JexlExpression> maybeJexlExpression;

    @Inject
    public RollupRecAggregatorStage(final @Assisted StageAssistFactoryParams params) {
        super(params);
        if (getConfiguration().getWeightExpression() != null) {
            // A syntax error in the configured expression throws here, so the stage fails to
            // construct rather than failing per query.
            maybeJexlExpression = Optional.of(jexl.createExpression(getConfiguration().getWeightExpression()));
            LOG.debug("Created final boost weight expression: {}", maybeJexlExpression.get().getParsedText());
        } else {
            maybeJexlExpression = Optional.empty();
            LOG.debug("No final boost weight expession configured.");
        }
    }

    @Override
    public QueryRequestAndResponse process(final QueryRequestAndResponse message, final Context context) throws Exception {
        final String rollupField = getConfiguration().getRollupField();
        final String weightField = getConfiguration().getWeightField();
        final String weightFunctionString = getConfiguration().getWeightFunction();
        final  SolrDocumentAggregator.WeightFunction weightFunction = SolrDocumentAggregator.getWeightFunction(weightFunctionString);
        // An earlier stage must have stored the search response under getKey() for the aggregation
        // to have input.
        SearchAPI.SearchResponse searchResponse = context.getProperty(getConfiguration().getKey(), SearchAPI.SearchResponse.class);
        // Returns an empty set when no exclude key is configured or the context lacks it.
        final Set<String> docsToExclude = getDocsToExclude(context, getConfiguration().getExcludeResultsKey());
        // A new aggregator is built for each call; only the compiled expression is shared between
        // calls.
        SolrDocumentAggregator aggregator = new  SolrDocumentAggregator(maybeJexlExpression);
        List<DocumentResult> docs = aggregator.getDocumentResults(searchResponse, rollupField, weightField, weightFunction,
                docsToExclude, getConfiguration().getSort(), getConfiguration().getMaxRows());
        // Later stages read the rolled-up results from getResultKey().
        context.setProperty(getConfiguration().getResultKey(), docs);

        return message;
    }

    /**
     * Collects the docId of each DocumentResult stored in the context under excludeResultsKey. An
     * example is a result list that an earlier rollup stage wrote. Duplicate IDs collapse into one
     * set entry.
     */
    private Set<String> getDocsToExclude(Context context, String excludeResultsKey) {
        if (excludeResultsKey != null && context.hasProperty(excludeResultsKey)) {
            List<DocumentResult> results = context.getProperty(excludeResultsKey, new TypeLiteral<List<DocumentResult>>() {
            });
            Set<String> set = new HashSet<>(results.size());
            for (DocumentResult result : results) {
                set.add(result.getDocId());
            }
            return set;
        } else {
            return Collections.emptySet();
        }
    }
}
