/*
 * Fetches a user's stored recommendations from Solr, then adds items linked to what the user has
 * clicked or supplied since the model's last training run. It overrides hooks of the abstract
 * Spark recommendation stage. skipProcessing decides whether to run, and constructSolrParams and
 * getRecommenderQueryParams describe the lookup of stored user-to-item rows. applyUpdates reads
 * the newest model_info record and collects recent item IDs from the request or from click
 * signals. It turns those items into extra scored items with item-similarity or co-recommendation
 * queries, then merges them into the existing results by weight. User and item IDs are escaped
 * before they are placed into Solr query strings.
 */
package com.ixsadex.apollo.pipeline.query.stages.recommender;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.recommendation.DocumentResult;
import com.ixsadex.apollo.common.recommendation.RecommenderQueryParams;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.license.LicenseManager;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.Request;
import com.ixsadex.apollo.pipeline.query.config.recommend.UserRecommendationStageConfig;
import com.ixsadex.apollo.security.AccessDeniedException;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.solr.client.SearchAPI;
import com.ixsadex.apollo.solr.client.SolrAPIException;
import com.ixsadex.apollo.solr.query.SolrQueryHelper;
import com.ixsadex.spark.job.recommender.ALSRecommenderSparkJobBuilder;
import com.ixsadex.spark.ml.recommenders.ALSRecommender;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoDiscover(type = "user-recommendation")
public class UserRecommendationStage extends AbstractSparkRecommendationStage<UserRecommendationStageConfig> {
  private static Logger log = LoggerFactory.getLogger(UserRecommendationStage.class);

  private final ItemFeatureLoader itemFeatureLoader;
  /**
   * Used only to derive a default model collection name when the configuration gives none.
   */
  private final LinkManager linkManager;

  /**
   * Assisted injection: the stage factory supplies params, and the injector provides the other
   * collaborators.
   */
  @Inject
  public UserRecommendationStage(@Assisted StageAssistFactoryParams params,
                                 CollectionComponent collectionComponent,
                                 SolrQueryHelper solrQueryHelper,
                                 ItemFeatureLoader itemFeatureLoader,
                                 ObjectMapper objectMapper,
                                 LinkManager linkManager,
                                 LicenseManager licenseManager) {

    super(params, collectionComponent, solrQueryHelper, objectMapper, licenseManager);
    this.itemFeatureLoader = itemFeatureLoader;
    this.linkManager = linkManager;
  }

  @Override
  protected boolean skipProcessing(UserRecommendationStageConfig config, Request request) {
    boolean disabled = Boolean.parseBoolean(request.getFirstParam("disableRecommendations"));
    if (disabled) {
      return true;
    }

    // Both checks are needed because a parameter can be present and still have a null first value.
    if (!request.hasParam(config.getUserIdParam()) || request.getFirstParam(config.getUserIdParam()) == null) {
      log.debug("no user ID passed in (configured to look for a user ID using param '" + config.getUserIdParam()
          + "'). Cannot retrieve recommendations.");
      return true;
    }

    return false;
  }

  @Override
  protected MultivaluedMap<String, String> constructSolrParams(UserRecommendationStageConfig config, Request request) {
    // Take properties from our configuration.
    Integer numRecs = config.getNumRecommendations();
    String modelId = config.getModelId();

    MultivaluedMap<String, String> subqueryParams = new MultivaluedHashMap();
    // Construct the Solr q to query by the specific user ID.
    subqueryParams.putSingle("q", config.getUserIdField() + ":" + escapeQueryChars(request.getFirstParam(config.getUserIdParam())));
    // Add everything that we need to evaluate against Solr so we get the recommendations exactly right.
    subqueryParams.putSingle("fq", config.getModelIdField() + ":" + modelId);
    // rows caps the results at the configured recommendation count.
    subqueryParams.add("rows", numRecs.toString());
    // putSingle set the model filter above, and add appends this one, so Solr applies both filter
    // queries.
    subqueryParams.add("fq", "type:" + ALSRecommender.typeItemsForUser());
    // With a weight field configured, rows come back highest weight first and carry their weight.
    // Otherwise only item IDs are returned, in Solr's default order.
    if (config.getWeightField() != null && !config.getWeightField().isEmpty() ) {
      subqueryParams.add("sort", config.getWeightField() + " desc");
      subqueryParams.add("fl", config.getItemIdField() + ", " + config.getWeightField());
    } else {
      subqueryParams.add("fl", config.getItemIdField());
    }

    return subqueryParams;
  }

  @Override
  protected RecommenderQueryParams getRecommenderQueryParams(UserRecommendationStageConfig config, Request request) {
    // Carries the same user ID, model, count and collection that the Solr lookup uses.
    return new RecommenderQueryParams(
        request.getFirstParam(config.getUserIdParam()),
        config.getModelId(),
        (Integer)config.getNumRecommendations(),
        config.getCollection()
    );
  }

  @Override
  protected List<DocumentResult> applyUpdates(List<DocumentResult> docs,
                                              QueryRequestAndResponse message,
                                              UserRecommendationStageConfig configuration,
                                              String modelId,
                                              String collectionId,
                                              AuthorizationContext authorizationContext)
    throws AccessDeniedException, IOException, SolrAPIException {
    // Start time used only for the elapsed-time debug logs below.
    long start = System.nanoTime();
    String modelCollection = getModelCollectionName(configuration.getModelCollection(), collectionId);
    // Null when no model_info document exists or the lookup failed.
    ModelInfo lastrun = getLastRun(modelId, modelCollection, authorizationContext);
    if (lastrun == null) {
      return docs;
    }
    String jobId = lastrun.jobId;
    // Only signals timestamped at or after this training start count as new interactions.
    Date lastRun = lastrun.startDate;

    Collection<String> recentItems;
    String userId = message.request.getFirstParam(configuration.getUserIdParam());

    // Every value of user_items is taken as a recent item, and the signal query is skipped.
    if (message.request.hasParam("user_items")) {
      recentItems = message.request.getParam("user_items");
    } else {
      // A raw signal collection set in the configuration takes precedence over the collection the
      // model was trained on.
      String signalCollectionId = configuration.getRawSignalCollection() != null
          ? configuration.getRawSignalCollection()
          : lastrun.trainingCollection;

      MultivaluedMap<String, String> queryParams = new MultivaluedHashMap<>();
      // The open-ended range matches clicks from the last run's start until now.
      queryParams.putSingle("q", "user_id:" + escapeQueryChars(userId) + " AND " + "timestamp_tdt" + ":[" + DateUtils.solrFormat(lastRun) + " TO *]");
      queryParams.putSingle("userId", userId);
      // putSingle then add leaves two filters: click signals only, and only signals that have a
      // doc_id_s value.
      queryParams.putSingle("fq", "type:click");
      queryParams.add("fq", "doc_id_s:[* TO *]");
      // At most the 10 newest clicks are used.
      queryParams.putSingle("rows", "10");
      queryParams.putSingle("sort", "timestamp_tdt" + " desc");
      queryParams.putSingle("fl", "doc_id_s");

      SearchAPI.SearchResponse recentItemsSolrResponse =
        solrQueryHelper.query(queryParams, null, signalCollectionId, "select", "POST", authorizationContext);

      if (hasResults(recentItemsSolrResponse)) {
        // Any failure while mapping the documents becomes an empty list, so the stage falls back
        // to the existing results.
        try {
          recentItems = recentItemsSolrResponse.response.docs.stream()
              .map(d -> d.get("doc_id_s").toString())
              .collect(Collectors.toList());
        } catch (Exception e) {
          log.warn("Error while estimating recent results for user " + userId +
            ": " +  e.getMessage() + ". Returning existing results only.");
          recentItems = Collections.emptyList();
        }
      } else {
        recentItems = Collections.emptyList();
      }
    }

    if (!recentItems.isEmpty()) {
      log.debug("User has interacted with some items since last run: {}", recentItems);

      List<DocumentResult> similarItems;
      if (!useModel(configuration)) {
        // The item-similarity collection comes from the model_info document. When it is absent,
        // co-recommendation through the user-item output is used instead.
        String itemSimilarityCollection = lastrun.outputItemSimCollection;
        if (itemSimilarityCollection != null) {
          // if we have item-item similarity info, then just use that
          similarItems = getSimilarItems(itemSimilarityCollection, jobId, recentItems, authorizationContext);
          log.debug("Took {} ms to calculate updates based on sims", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
        } else {
          // otherwise, use user-user recommendations
          similarItems = getAlsoRecommendedItems(lastrun.outputCollection, jobId, recentItems, authorizationContext);
          log.debug("Took {} ms to calculate updates based on recs", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
        }

      } else {
        ItemFeatures itemFeatures = getItemFeatures(jobId, modelCollection, lastrun.rank);
        if (itemFeatures == null) {
          return docs;
        }
        // if use model, then load the item vectors and project the user vector using the user-item
        // interactions
        double[] userVector = buildUserVector(itemFeatures, recentItems);
        similarItems = findNewItemsForUser(itemFeatures, userVector, configuration.getNumRecommendations());
        log.debug("Took {} ms to calculate updates based on the model", TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
      }

      log.debug("Based on interactions, new recommendations are {}", similarItems);
      // Duplicates are not removed, so an item that is in both lists appears twice.
      List<DocumentResult> newDocs = new ArrayList<>(docs.size() + similarItems.size());
      newDocs.addAll(docs);
      newDocs.addAll(similarItems);
      // Reversed comparator: highest weight first.
      newDocs.sort(Comparator.comparing(DocumentResult::getWeight).reversed());
      log.debug("Combined recommendations are now {}", newDocs);
      // The min guards against asking for more entries than exist. The result is a subList view
      // backed by newDocs.
      return newDocs.subList(0, Math.min(configuration.getNumRecommendations(), newDocs.size()));
    } else {
      return docs;
    }
  }

  /**
   * An explicit model collection wins. Otherwise the name is derived from the query collection by
   * the ALS job builder.
   */
  private String getModelCollectionName(String modelCollection, String collectionId) {
    if (modelCollection != null) {
      return modelCollection;
    }

    return ALSRecommenderSparkJobBuilder.modelCollectionName(collectionId, linkManager);
  }

  /**
   * Reads the newest model_info document for modelId (sorted by start descending, one row). Any
   * exception, including casts below that do not match the stored types, is logged and becomes
   * null, which callers treat as no previous run.
   */
  private ModelInfo getLastRun(String modelId, String modelCollectionId, AuthorizationContext authorizationContext)
    throws IOException, AccessDeniedException, SolrAPIException {

    MultivaluedMap<String, String> queryParams = new MultivaluedHashMap<>();
    queryParams.putSingle("q", "modelId:" + modelId);
    queryParams.putSingle("rows", "1");
    queryParams.add("fq", "featureType:model_info");
    queryParams.add("sort", "start desc");

    try {
      SearchAPI.SearchResponse lastRunInfo =
        solrQueryHelper.query(queryParams, null, modelCollectionId, "select", "POST", authorizationContext);

      if (!hasResults(lastRunInfo)) {
        return null;
      }

      Map<String, Object> map = lastRunInfo.response.docs.get(0);
      // The parsed value is passed to new Date(long), so it is read as epoch milliseconds.
      long start = Long.parseLong(map.get("start").toString());
      // These casts require rank to be stored as an Integer and lambda and alpha as Doubles. Other
      // types throw and are caught below.
      int rank = (Integer)map.get("rank");
      double lambda = (Double)map.get("lambda");
      double alpha = (Double)map.get("alpha");
      String trainingCollection = (String)map.get("trainingCollection");
      String outputCollection = getRecommendationCollection(map);
      String outputItemSimCollection = getItemSimCollection(map);
      String jobId = (String) map.get("jobId");
      return new ModelInfo(jobId, rank, lambda, alpha, modelId, new Date(start),
          trainingCollection, outputCollection, outputItemSimCollection);
    } catch (Exception e) {
      log.info("Error while getting last run for model {}. Have you indexed signals and run the ALS Recommender job? " +
        "\nTreating as no previous run: {}", modelId, e);
      return null;
    }
  }

  private double[] buildUserVector(ItemFeatures itemFeatures, Collection<String> recentItems) {
    double[] userVector = null;
    for (String item : recentItems) {
      double[] d = itemFeatures.itemVectors.get(item);
      if (userVector == null) {
        userVector = Arrays.copyOf(d, d.length);
      } else {
        for (int i=0; i < userVector.length; i++)
          userVector[i] += d[i];
      }
    }
    return userVector;
  }

  private List<DocumentResult> findNewItemsForUser(ItemFeatures itemFeatures, double[] userVector, int numItems) {
    return itemFeatures.getRecommendedItems(userVector, numItems);
  }

  private ItemFeatures getItemFeatures(String jobId, String modelCollection, int rank) {
    return itemFeatureLoader.getItemFeatures(jobId, modelCollection, rank);
  }

  /**
   * Returns the stored outputCollection as a string, or null when the key is missing or null.
   */
  private String getRecommendationCollection(Map<String,Object> sparkJobConfig) {
    Object o = sparkJobConfig.getOrDefault("outputCollection", null);
    return (o != null) ? o.toString() : null;
  }

  /**
   * Two queries against the recommendation output. First it finds the users whose recommendations
   * include any recent item, then it returns every item recommended to those users with its
   * weight. Example: if items a and b were recently seen and users u1 and u2 have a or b
   * recommended, all rows for u1 and u2 become candidates.
   */
  private List<DocumentResult> getAlsoRecommendedItems(String recommendationCollection, String jobId, Collection<String> recentItems, AuthorizationContext authorizationContext)
      throws AccessDeniedException, IOException, SolrAPIException {

    MultivaluedMap<String, String> queryParams = new MultivaluedHashMap<>();
    queryParams.add("fq", "jobId:" + jobId);
    queryParams.add("fq", "type:" + ALSRecommender.typeItemsForUser());
    // No rows parameter is set, so each step is limited by Solr's default row count.
    queryParams.putSingle("fl", "userId, weight");
    queryParams.putSingle("sort", "weight desc");
    queryParams.putSingle("q", "itemId:(" + joinEscaped(recentItems) + ")");

    SearchAPI.SearchResponse itemsSolrResponse =
      solrQueryHelper.query(queryParams, null, recommendationCollection, "select", "POST", authorizationContext);

    if (hasResults(itemsSolrResponse)) {
      List<String> users = itemsSolrResponse.response.docs.stream()
          .map(d -> d.get("userId").toString())
          .collect(Collectors.toList());

      // The map is reused, and clearing it drops every parameter of the first query before the
      // second is built.
      queryParams.clear();
      queryParams.add("fq", "jobId:" + jobId);
      queryParams.add("fq", "type:" + ALSRecommender.typeItemsForUser());
      queryParams.putSingle("fl", "itemId, weight");
      queryParams.putSingle("sort", "weight desc");
      // A user found through several items repeats in the list. The OR clause tolerates the
      // repetition.
      queryParams.putSingle("q", "userId:(" + joinEscaped(users) + ")");

      itemsSolrResponse = solrQueryHelper.query(queryParams, null, recommendationCollection, "select", "POST", authorizationContext);

      if (hasResults(itemsSolrResponse)) {
        return itemsSolrResponse.response.docs.stream()
            .map(d -> new DocumentResult(d.get("itemId").toString(), Double.parseDouble(d.get("weight").toString())))
            .collect(Collectors.toList());
      } else {
        return Collections.emptyList();
      }

    } else {
      return Collections.emptyList();
    }
  }

  /**
   * Looks up item-to-item similarity rows for the recent items and returns each other item with
   * its score.
   */
  private List<DocumentResult> getSimilarItems(String itemSimilarityCollection, String jobId, Collection<String> recentItems, AuthorizationContext authorizationContext)
      throws AccessDeniedException, IOException, SolrAPIException {

    MultivaluedMap<String, String> queryParams = new MultivaluedHashMap<>();
    queryParams.add("fq", "jobId:" + jobId);
    queryParams.add("fq", "type:" + ALSRecommender.typeItemsForItem());
    queryParams.putSingle("fl", "otherItemId, sim");
    queryParams.putSingle("q", "itemId:(" + joinEscaped(recentItems) + ")");

    SearchAPI.SearchResponse itemsSolrResponse =
        solrQueryHelper.query(queryParams, null, itemSimilarityCollection, "select", "POST", authorizationContext);

    if (hasResults(itemsSolrResponse)) {
      return itemsSolrResponse.response.docs.stream()
          .map(d -> new DocumentResult(d.get("otherItemId").toString(), Double.parseDouble(d.getOrDefault("sim", d.get("weight")).toString())))
          .collect(Collectors.toList());
    } else {
      return Collections.emptyList();
    }
  }

  /**
   * Same lookup as getRecommendationCollection, for the item-similarity collection.
   */
  protected String getItemSimCollection(Map<String,Object> sparkJobConfig) {
    Object o = sparkJobConfig.getOrDefault("outputItemSimCollection", null);
    return (o != null) ? o.toString() : null;
  }

  private boolean useModel(UserRecommendationStageConfig configuration) {
    return false;
  }

  /**
   * Escapes each value and joins the results with OR. For example, ["a:b", "c"] becomes a\:b OR c.
   */
  private static String joinEscaped(Collection<String> values) {
    return Joiner.on(" OR ").join(values.stream().map(UserRecommendationStage::escapeQueryChars).iterator());
  }

  /**
   * Puts a backslash before each Solr query-syntax character and before whitespace. Null is
   * returned as null. For example, "x-1 y" becomes x\-1\ y. The buffer is sized for the worst
   * case, where every character is escaped.
   */
  private static String escapeQueryChars(String s) {
    if (s == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(s.length() * 2);
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\' || c == '+' || c == '-' || c == '!' || c == '(' || c == ')' || c == ':'
          || c == '^' || c == '[' || c == ']' || c == '"' || c == '{' || c == '}' || c == '~'
          || c == '*' || c == '?' || c == '|' || c == '&' || c == ';' || c == '/'
          || Character.isWhitespace(c)) {
        sb.append('\\');
      }
      sb.append(c);
    }
    return sb.toString();
  }

  /**
   * False for a null response, a missing header, a nonzero status, a missing body or zero matches.
   * It logs the query parameters echoed in the header when one is available.
   */
  private boolean hasResults(SearchAPI.SearchResponse recentItemsSolrResponse) {
    boolean noResults =
      recentItemsSolrResponse == null ||
      recentItemsSolrResponse.responseHeader == null ||
      recentItemsSolrResponse.responseHeader.status != 0 ||
      recentItemsSolrResponse.response == null ||
      recentItemsSolrResponse.response.numFound == 0;

    if (noResults) {
      if (recentItemsSolrResponse != null && recentItemsSolrResponse.responseHeader != null)
        log.debug("No results found for query {}", recentItemsSolrResponse.responseHeader.params);
    } else {
      log.debug("Found {} results to query {}", recentItemsSolrResponse.response.numFound, recentItemsSolrResponse.responseHeader.params);
    }

    return !noResults;
  }

  /**
   * Immutable snapshot of the fields read from one model_info document.
   */
  private static class ModelInfo {
    final String jobId;
    final int rank;
    final double lambda;
    final double alpha;
    final String modelId;
    final Date startDate;
    final String trainingCollection;
    final String outputCollection;
    final String outputItemSimCollection;

    private ModelInfo(String jobId, int rank, double lambda, double alpha, String modelId, Date startDate,
        String trainingCollection, String outputCollection, String outputItemSimCollection)
    {
      this.jobId = jobId;
      this.rank = rank;
      this.lambda = lambda;
      this.alpha = alpha;
      this.modelId = modelId;
      this.startDate = startDate;
      this.trainingCollection = trainingCollection;
      this.outputCollection = outputCollection;
      this.outputItemSimCollection = outputItemSimCollection;
    }
  }
}
