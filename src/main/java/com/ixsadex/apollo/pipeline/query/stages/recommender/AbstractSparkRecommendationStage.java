/*
 * Runs a recommendation lookup as one step of a query pipeline. process checks the license, asks
 * the subclass whether to skip, and has the subclass build Solr parameters. It then queries the
 * recommendations collection, aggregates the hits into weighted DocumentResults and optionally
 * lets the subclass apply updates. In boost mode the results are added as boosts to the outgoing
 * request; in response mode they are scaled and returned as a JSON recommendation response in
 * place of the search response. Subclass hooks run in this order: skipProcessing,
 * constructSolrParams, applyUpdates, then getRecommenderQueryParams, and the last runs only in
 * response mode.
 */
package com.ixsadex.apollo.pipeline.query.stages.recommender;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.recommendation.DocumentResult;
import com.ixsadex.apollo.common.recommendation.RecommendationDebugQuery;
import com.ixsadex.apollo.common.recommendation.RecommendationResponse;
import com.ixsadex.apollo.common.recommendation.RecommenderQueryParams;
import com.ixsadex.apollo.common.recommendation.ResponseHeader;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.license.LicenseManager;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.Request;
import com.ixsadex.apollo.pipeline.query.config.AdvancedBoostStageConfig;
import com.ixsadex.apollo.pipeline.query.config.recommend.AbstractSparkRecommendationStageConfig;
import com.ixsadex.apollo.pipeline.query.stages.QueryBooster;
import com.ixsadex.apollo.pipeline.query.stages.SolrDocumentAggregator;
import com.ixsadex.apollo.security.AccessDeniedException;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.solr.client.SearchAPI;
import com.ixsadex.apollo.solr.client.SolrAPIException;
import com.ixsadex.apollo.solr.query.SolrQueryHelper;
import com.ixsadex.apollo.solr.response.JSONResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSparkRecommendationStage<T extends AbstractSparkRecommendationStageConfig> extends QueryStage<T> {

  private static Logger log = LoggerFactory.getLogger(AbstractSparkRecommendationStage.class);

  /**
   * A request parameter that, when "true", forces response mode whatever result location is
   * configured.
   */
  private static final String AS_RESPONSE_PARAM = "recommendationsOnly";

  private final CollectionComponent collectionComponent;
  protected final SolrQueryHelper solrQueryHelper;
  private final ObjectMapper objectMapper;
  /**
   * Each stage instance has its own booster, used only in boost mode.
   */
  private final QueryBooster booster = new QueryBooster();
  private final LicenseManager licenseManager;

  public AbstractSparkRecommendationStage(
      StageAssistFactoryParams params,
      CollectionComponent collectionComponent,
      SolrQueryHelper solrQueryHelper,
      ObjectMapper objectMapper,
      LicenseManager licenseManager) {
    super(params);
    this.collectionComponent = collectionComponent;
    this.solrQueryHelper = solrQueryHelper;
    this.objectMapper = objectMapper;
    this.licenseManager = licenseManager;
  }

  protected abstract boolean skipProcessing(T config, Request request);

  protected abstract MultivaluedMap<String, String> constructSolrParams(T config, Request request);

  protected abstract RecommenderQueryParams getRecommenderQueryParams(T config, Request request);

  /**
   * Allows subclasses to augment, modify, filter, etc the results from Solr with updates
   */
  protected abstract List<DocumentResult> applyUpdates(
      List<DocumentResult> docs,
      QueryRequestAndResponse message,
      T config,
      String modelId,
      String collection,
      AuthorizationContext authorizationContext)
      throws AccessDeniedException, IOException, SolrAPIException;

  @Override
  public QueryRequestAndResponse process(QueryRequestAndResponse message, Context context)
      throws Exception {

    // Without the "fusion.ai" capability the message passes through untouched, before any timing
    // or Solr work.
    if (!licenseManager.isCapable("fusion.ai")) return message;

    // Start time of the whole stage, used later for the elapsed time in the response header; it is
    // separate from the Solr QTime.
    long startTime = System.currentTimeMillis();
    T configuration = getConfiguration();

    if (skipProcessing(configuration, message.request)) {
      return message;
    }

    MultivaluedMap<String, String> subqueryParams = constructSolrParams(configuration, message.request);
    String collectionId = getCollectionId(context, configuration);
    if (collectionId == null) {
      // Same fallback as the default getCollectionId, repeated so that an override returning null
      // still resolves to "<context collection>_recommendations".
      collectionId = context.getString("collection")+"_recommendations";
    }
    Optional<Collection> collectionOptional = collectionComponent.getCollection(collectionId);
    // A missing collection ends the stage with the message unchanged, so no boosts are added and
    // no response is replaced.
    if (!collectionOptional.isPresent()) {
      log.warn("collection '" + collectionId + "' does not exist. Cannot look up recommendations.");
      return message;
    }

    String modelId = configuration.getModelId();

    AuthorizationContext authorizationContext = context.getProperty(
        "authorizationContext", AuthorizationContext.class);

    // Stays 0 when the Solr query fails, so the debug info then reports zero query time.
    long qtime = 0;
    List<DocumentResult> docs;
    try {
      SearchAPI.SearchResponse response = solrQueryHelper.query(subqueryParams,
          null, collectionId, "select", "POST", authorizationContext);
      qtime = response.responseHeader.QTime;
      SolrDocumentAggregator aggregator = new SolrDocumentAggregator();
      // Hits are combined by docField with their weightField values summed, and the list is capped
      // at numRecommendations.
      docs = aggregator.getDocumentResults(response, configuration.docField(), configuration.weightField(),
          SolrDocumentAggregator.WeightFunction.SUM, Collections.emptySet(), true, configuration.getNumRecommendations());
    } catch (Exception e) {
      log.warn("Error getting recommendations from " + collectionId+"; has the ALS recommendation job run successfully? Error was: "+e.toString());
      docs = new ArrayList<DocumentResult>();
    }

    if (configuration.isApplyUpdates()) {
      // The subclass receives the context's collection name, not the recommendations collection
      // that was queried.
      docs = applyUpdates(docs, message, configuration, modelId,context.getString("collection"), authorizationContext);
    }

    // ?recommendationsOnly=true
    boolean asResponseOverride = Boolean.parseBoolean(message.request.getFirstParam(AS_RESPONSE_PARAM));
    // Only the exact string "As Response" selects response mode from configuration; any other
    // value means boost mode unless the request override is set.
    if (configuration.getResultsLocation().equals("As Response") || asResponseOverride) {
      // scale weights of docs to the configured range
      if (docs.size() > 0) {
        // The minimum comes from the last doc and the maximum from the first, so this relies on
        // docs arriving in descending weight order; for weights 9, 5, 1 the range is min 1, max 9.
        double minWeight = docs.get(docs.size() - 1).getWeight();
        double maxWeight = docs.get(0).getWeight();
        AdvancedBoostStageConfig.ScaleRange scaleRange = configuration.getScaleRange();
        // With no scale range configured, the raw summed weights are returned as they are.
        if (scaleRange != null) {
          for (DocumentResult doc : docs) {
            double weight = doc.getWeight();
            doc.setWeight(QueryBooster.scaleWeight(weight, minWeight, maxWeight, scaleRange));
          }
        }
      }
    } else {
      // Boost mode changes only the request and returns the message, so later stages run the
      // actual search with these boosts.
      booster.addBoostsToRequest(
          message.request, configuration.getBoostingMethod(), configuration.getBoostingParam(),
          configuration.getBoostFieldName(), configuration.getScaleRange(), docs,
          false);
      return message;
    }

    // The response header echoes the subclass's query params, while the Solr params and QTime go
    // into the debug section.
    RecommendationResponse<DocumentResult> result = getRecommendationResponse(startTime, getRecommenderQueryParams(configuration, message.request), subqueryParams,
        qtime, docs);
    Map<String, Object> tree = writeTree(result);
    JSONResponse jsonResponse = new JSONResponse(tree);
    // The search response is replaced with empty headers and the recommendation JSON, keeping the
    // message's accumulated total time.
    return message.withResponse(new MultivaluedHashMap<>(), jsonResponse, message.totalTime);

  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> writeTree(RecommendationResponse<DocumentResult> result) throws IOException {
    // Serializes to a string and parses back, so JSONResponse gets a plain map tree shaped by the
    // object's Jackson mapping.
    return objectMapper.readValue(objectMapper.writeValueAsString(result), new TypeReference<Map<String, Object>>() {});
  }

  @NotNull
  private RecommendationResponse<DocumentResult> getRecommendationResponse(
      long startTime, RecommenderQueryParams queryParams, MultivaluedMap<String, String> subqueryParams, long qtime, List<DocumentResult> docs) {
    // Elapsed milliseconds for the whole stage up to building the response, covering Solr time,
    // aggregation, updates and scaling.
    ResponseHeader responseHeader = new ResponseHeader(queryParams,
        System.currentTimeMillis() - startTime
    );
    RecommendationDebugQuery debugInfo = new RecommendationDebugQuery();
    debugInfo.setQueryTime(qtime);
    debugInfo.setSolrParams(subqueryParams);
    return new RecommendationResponse<>(responseHeader, docs, debugInfo);
  }

  /**
   * Configured collection first, then the context collection's "_recommendations" collection. A
   * null result from an override makes process fall
   * back to the "_recommendations" collection.
   */
  protected String getCollectionId(Context context, T configuration) {
    String collectionId = configuration.getCollection();
    if (collectionId == null) {
      collectionId = context.getString("collection")+"_recommendations";
    }
    return collectionId;
  }

}
