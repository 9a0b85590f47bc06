/*
 * Asynchronous query stage that asks SolrSearch for recommended documents matching the request's
 * "q" and turns them into boosts on the outgoing request. doProcessing returns an empty
 * RecommendationResponse when the license capability is missing, the collection is not found, its
 * "signals" feature is absent or disabled, the request disables recommendations, or "q" is blank.
 * Otherwise it builds recommender params and extra Solr params and runs the search, passing the
 * weight expression compiled once in the constructor. mergeResults writes the items into the
 * context and adds boosts through QueryBooster, and handleError only logs.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.Maps;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.common.models.KeyValue;
import com.ixsadex.apollo.common.recommendation.DocumentResult;
import com.ixsadex.apollo.common.recommendation.RecommendationResponse;
import com.ixsadex.apollo.common.recommendation.RecommenderQueryParams;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.ExecutorComponent;
import com.ixsadex.apollo.license.LicenseManager;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.async.AsyncStageRuntimeException;
import com.ixsadex.apollo.pipeline.query.AbstractAsyncQueryStage;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.config.RecommendationStageConfig;
import com.ixsadex.apollo.service.recommendation.solr.SolrSearch;
import com.ixsadex.apollo.store.ItemStoreException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoDiscover(type = "recommendation")
public class RecommendationStage extends AbstractAsyncQueryStage<RecommendationStageConfig, RecommendationResponse<DocumentResult>> {

  private static Logger LOG = LoggerFactory.getLogger(RecommendationStage.class);

  private final CollectionComponent collectionComponent;
  private final SolrSearch solrSearch;
  private final LicenseManager licenseManager;
  /**
   * Shared by all instances: caches up to 10 parsed expressions and exposes java.lang.Math under
   * the "math" namespace, so an expression can call math:sqrt(...). It is non-strict, and it is
   * silent unless debug logging was enabled when the class was loaded.
   */
  private static final JexlEngine jexl = new JexlBuilder().cache(10).namespaces(Collections.singletonMap("math", (Object) Math.class)).strict(false).silent(!LOG.isDebugEnabled()).create();
  /**
   * Absent when no weight expression is configured; passed to every search call either way.
   */
  private final Optional<JexlExpression> maybeJexlExpression;

  @Inject
  public RecommendationStage(@Assisted StageAssistFactoryParams params, CollectionComponent collectionComponent,
                             SolrSearch solrSearch, LicenseManager licenseManager, ExecutorComponent executorComponent) {
    super(params, executorComponent);
    this.collectionComponent = collectionComponent;
    this.solrSearch = solrSearch;

    if (getConfiguration().getWeightExpression() != null) {
      this.maybeJexlExpression = Optional.of(jexl.createExpression(getConfiguration().getWeightExpression()));
      LOG.debug("Created final boost weight expression: {}", maybeJexlExpression.get().getParsedText());
    } else {
      maybeJexlExpression = Optional.absent();
      LOG.debug("No final boost weight expession configured.");
    }
    this.licenseManager = licenseManager;
  }

  /**
   * Each configured key/value pair has its value rendered against the request and the context. A
   * pair with a null key, or a value that renders to null or empty, is dropped. Repeated keys
   * build a multi-valued entry in config order: fq=a then fq=b gives fq=[a,b].
   */
  private ModifiableSolrParams convertToSolrParams(QueryRequestAndResponse message, Context context) {
    Map<String, String[]> solrParams = new HashMap<>();
    for (KeyValue kv : getConfiguration().getQueryParams()) {
      String key = kv.getKey();
      String value = kv.getValue();
      // Interpolate placeholders in the value from the request and context
      value = renderTemplate(value, message, context);

      if (key != null && value != null && !value.isEmpty()) {
        if (solrParams.containsKey(key)) {
          String[] old = solrParams.get(key);
          solrParams.put(key, (String[]) ArrayUtils.add(old, value));
        } else {
          solrParams.put(key, new String[] {value});
        }
      }
    }

    return new ModifiableSolrParams(solrParams);
  }


  @Override
  public RecommendationResponse<DocumentResult> doProcessing(QueryRequestAndResponse message, Context context)
    throws AsyncStageRuntimeException
  {
    // Without the license capability the stage returns an empty result instead of failing the
    // query.
    if (!licenseManager.isCapable("fusion.ai")) {
      return new RecommendationResponse<DocumentResult>(null, Collections.EMPTY_LIST, null);
    }

    // The collection id must already be in the context, and a missing one is an error. A store
    // failure during lookup is wrapped for the async framework, while an unknown collection only
    // yields an empty result.
    String collectionId = context.getProperty("collection", String.class);
    if (collectionId == null) {
      throw new IllegalStateException("Missing required 'collection' property");
    }

    Optional<Collection> collectionOptional;
    try {
      collectionOptional = collectionComponent.getCollection(collectionId);
    } catch (ItemStoreException e) {
      throw new AsyncStageRuntimeException(e);
    }
    if (!collectionOptional.isPresent()) {
      return new RecommendationResponse<DocumentResult>(null, Collections.EMPTY_LIST, null);
    }

    Collection collection = collectionOptional.get();
    final Optional<Feature> signalsFeature = collection.getFeature("signals");

    if (signalsFeature.isPresent() && signalsFeature.get().enabled) {
      final RecommendationStageConfig configuration = getConfiguration();
      final Integer numRecs = configuration.getNumRecommendations();
      final Integer numSignals = configuration.getNumSignals();
      final String aggrType = configuration.getAggrType();

      // If "disableRecommendations" query param is true, return an empty response
      boolean disabled = Boolean.parseBoolean(message.request.getFirstParam("disableRecommendations"));
      if (disabled) {
        return new RecommendationResponse<DocumentResult>(null, Collections.EMPTY_LIST, null);
      }

      if (LOG.isDebugEnabled()) LOG.debug("StageConfig = " + configuration.toString());

      final String q = message.request.getFirstParam("q");
      if (q == null || q.isEmpty()) {
        return new RecommendationResponse<DocumentResult>(null, Collections.EMPTY_LIST, null);
      } else {
        try {
          // Values of "lw.rec.fq" become the recommender's filter queries; mergeResults later
          // strips that param from the request.
          final java.util.Collection<String> fqs = message.request.getParam("lw.rec.fq");
          final List<String> facetQueries = !fqs.isEmpty() ? new ArrayList<String>(fqs) : Collections.<String>emptyList();
          final RecommenderQueryParams queryParams = new RecommenderQueryParams(q, facetQueries, numRecs, numSignals,
                                                                          collectionId, aggrType, configuration.getRollupField(),
                                                                          configuration.getRollupWeightField(), configuration.getRollupWeightStrategy());
          final ModifiableSolrParams solrParams = convertToSolrParams(message, context);

          if (LOG.isDebugEnabled())
            LOG.debug("Constructed queryParams={}, solrParams={} for getting aggregated items from Solr.", queryParams, solrParams);

          return solrSearch.getItemsFromSolr(queryParams, solrParams, maybeJexlExpression);
        } catch (RESTError restError) {
          // Unwrap to the root cause
          Throwable rootCause = Throwables.getRootCause(restError);
          throw new AsyncStageRuntimeException(rootCause);
        }
      }
    } else {
      return new RecommendationResponse<DocumentResult>(null, Collections.EMPTY_LIST, null);
    }
  }



  /**
   * Only removes "lw.rec.fq" from the request when there are no items. Otherwise the items go into the context under "<stage
   * id>-results". When a context key is configured, a docId-to-weight map goes there too, and a
   * repeated docId keeps the later weight. Boosts are then added to the request, defaulting to
   * method "query-param" and param "bq".
   */
  @Override
  public void mergeResults(final RecommendationResponse<DocumentResult> recResponse, final QueryRequestAndResponse message, final Context context) throws Exception
  {
    if (recResponse.getItems().isEmpty()) {
      message.request.removeParam("lw.rec.fq");
      return;
    }

    final RecommendationStageConfig configuration = getConfiguration();

    // For example, a stage with id "recs" stores its items under "recs-results".
    final String contextKey = getId() + "-results";
    context.put(contextKey, recResponse.getItems());
    if (StringUtils.isNotBlank(getConfiguration().getContextKey())) {
      Map<String, Double> boostsForContext = Maps.newHashMap();
      for (DocumentResult result : recResponse.getItems()) {
        boostsForContext.put(result.getDocId(), result.getWeight());
      }
      context.put(getConfiguration().getContextKey(), boostsForContext);
    }

    final QueryBooster booster = new QueryBooster();
    String boostingMethod = getConfiguration().getBoostingMethod();
    if (boostingMethod == null)
      boostingMethod = "query-param";

    String boostingParam = getConfiguration().getBoostingParam();
    if (boostingParam == null)
      boostingParam = "bq";

    booster.addBoostsToRequest(message.request, boostingMethod, boostingParam, configuration.getBoostId(), configuration.getScaleRange(), recResponse.getItems(), false);
    message.request.removeParam("lw.rec.fq");
  }

  @Override
  public void handleError(Throwable throwable, QueryRequestAndResponse pipelineMessage, Context pipelineContext) throws Exception
  {
    // Failures are only logged; this method does not change the message or the context.
    LOG.error("Signal boost processing failed due to: " + throwable.getMessage(), throwable);
  }
}
