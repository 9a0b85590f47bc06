/*
 * Item-to-item recommendation stage, registered under the type "item-recommendation". It takes an
 * item ID from a configured request parameter and queries the recommendations collection for rows
 * with that item and the configured model. It returns those rows' other-item IDs, sorted by a
 * similarity field when one is configured, and it leaves the results without updates.
 */
package com.ixsadex.apollo.pipeline.query.stages.recommender;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.recommendation.DocumentResult;
import com.ixsadex.apollo.common.recommendation.RecommenderQueryParams;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.license.LicenseManager;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.Request;
import com.ixsadex.apollo.pipeline.query.config.recommend.ItemRecommendationStageConfig;
import com.ixsadex.apollo.security.AccessDeniedException;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.solr.client.SolrAPIException;
import com.ixsadex.apollo.solr.query.SolrQueryHelper;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.solr.client.solrj.util.ClientUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoDiscover(type = "item-recommendation")
public class ItemRecommendationStage extends AbstractSparkRecommendationStage<ItemRecommendationStageConfig> {

  private static Logger log = LoggerFactory.getLogger(ItemRecommendationStage.class);

  @Inject
  public ItemRecommendationStage(
      @Assisted StageAssistFactoryParams params,
      CollectionComponent collectionComponent,
      SolrQueryHelper solrQueryHelper,
      ObjectMapper objectmapper,
      LicenseManager licenseManager) {
    super(params, collectionComponent, solrQueryHelper, objectmapper, licenseManager);
  }

  @Override
  protected List<DocumentResult> applyUpdates(List<DocumentResult> docs, QueryRequestAndResponse message, ItemRecommendationStageConfig configuration, String modelId, String collectionId, AuthorizationContext authorizationContext) throws AccessDeniedException, IOException, SolrAPIException {
    // Returns the list unchanged, so enabling applyUpdates has no effect for this stage.
    return docs;
  }

  @Override
  protected boolean skipProcessing(ItemRecommendationStageConfig config, Request request) {
    // disableRecommendations=true in the request turns the stage off for that request.
    boolean disabled = Boolean.parseBoolean(request.getFirstParam("disableRecommendations"));
    if (disabled) {
      return true;
    }

    String itemIdParam = config.getItemIdParam();
    // Both checks must pass: the parameter must be present and its first value non-null, otherwise
    // processing is skipped with a debug log.
    if (request.hasParam(itemIdParam)) {
      if (request.getFirstParam(itemIdParam) != null) {
        return false;
      }
    }
    log.debug("no item ID passed in (configured to look for a item ID using param '" + itemIdParam + "'). Cannot retrieve recommendations.");
    return true;
  }

  @Override
  protected MultivaluedMap<String, String> constructSolrParams(
      ItemRecommendationStageConfig config, Request request
  ) {
    Integer numRecs = config.getNumRecommendations();
    String modelId = config.getModelId();

    MultivaluedMap<String, String> subqueryParams = new MultivaluedHashMap<>();
    // the item ID comes from the request, so it is escaped to stay a plain term
    subqueryParams.putSingle("q",  config.getItemIdField() + ":" + ClientUtils.escapeQueryChars(request.getFirstParam(config.getItemIdParam())));
    // putSingle replaces any earlier fq, and add then appends a second one; Solr intersects
    // multiple fq values, so rows must match both the model and the existence filter.
    subqueryParams.putSingle("fq", config.getModelIdField() + ":" + modelId);
    // [* TO *] keeps only rows that have a value in the other-item field, which is the ID being
    // recommended.
    subqueryParams.add("fq", config.getOtherItemIdField() + ":[* TO *]");
    // Solr returns at most numRecommendations rows, matching the cap applied later by the
    // aggregator.
    subqueryParams.add("rows", numRecs.toString());
    if (config.getSimilarityScoreField() != null && !config.getSimilarityScoreField().isEmpty()) {
      // With a similarity field, the closest items come first and the score is returned alongside
      // the ID; without one, Solr's default ordering is used and only the ID is fetched.
      subqueryParams.add("sort", config.getSimilarityScoreField() + " desc");
      subqueryParams.add("fl", config.getOtherItemIdField() + ", " + config.getSimilarityScoreField());
    } else {
      subqueryParams.add("fl", config.getOtherItemIdField());
    }
    return subqueryParams;
  }

  @Override
  protected RecommenderQueryParams getRecommenderQueryParams(ItemRecommendationStageConfig config, Request request) {
    // The header echoes the raw item ID and the configured collection, which can be null when the
    // default "_recommendations" collection was used.
    return new RecommenderQueryParams(request.getFirstParam(config.getItemIdParam()),
        config.getModelId(), config.getNumRecommendations(), config.getCollection());
  }

}
