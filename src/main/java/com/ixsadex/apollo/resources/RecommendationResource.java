/*
 * Exposes a REST resource under /recommend that answers three kinds of recommendation lookups, and
 * also reacts when a collection's recommendation feature is switched on or off. The three GET
 * handlers share one pattern: count the request, check the collection and its "signals" feature,
 * validate input, delegate to SolrSearch, and record elapsed time in a finally block. The _changed
 * callback is the other entry point. Enabling builds a named object group per collection with
 * subgroups, recommendation collections, query pipelines, signal aggregation jobs and chained
 * Spark jobs, linking each piece to its group through LinkManager. Disabling walks those HasPart
 * links and removes only what nothing else refers to.
 */
package com.ixsadex.apollo.resources;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.annotation.Timed;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Optional;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.AggregatorJobConfig;
import com.ixsadex.apollo.client.resources.CollectionClientResource;
import com.ixsadex.apollo.client.resources.JobClientResource;
import com.ixsadex.apollo.client.resources.ObjectGroupClientResource;
import com.ixsadex.apollo.client.resources.QueryPipelineClientResource;
import com.ixsadex.apollo.client.resources.QueryPipelineTemplateClientResource;
import com.ixsadex.apollo.client.resources.RecommendationClientResource;
import com.ixsadex.apollo.client.resources.SignalClientResource;
import com.ixsadex.apollo.client.resources.SparkClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.CollectionErrors;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.common.models.JobScheduleInterval;
import com.ixsadex.apollo.common.models.ObjectGroup;
import com.ixsadex.apollo.common.models.jobs.config.IntervalTrigger;
import com.ixsadex.apollo.common.models.jobs.config.JobChainTriggerConfig;
import com.ixsadex.apollo.common.models.jobs.config.JobConfig;
import com.ixsadex.apollo.common.recommendation.DocumentResult;
import com.ixsadex.apollo.common.recommendation.QueryResult;
import com.ixsadex.apollo.common.recommendation.RecommendationResponse;
import com.ixsadex.apollo.common.recommendation.RecommenderQueryParams;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.CollectionManager;
import com.ixsadex.apollo.license.LicenseManager;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.QueryPipelineDefinition;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.query.config.AdvancedBoostStageConfig;
import com.ixsadex.apollo.pipeline.query.config.recommend.ItemRecommendationStageConfig;
import com.ixsadex.apollo.pipeline.query.config.recommend.UserRecommendationStageConfig;
import com.ixsadex.apollo.pipeline.schema.UUIDSupplier;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.service.recommendation.RecommendationConfig;
import com.ixsadex.apollo.service.recommendation.RecommendationErrors;
import com.ixsadex.apollo.service.recommendation.solr.SolrSearch;
import com.ixsadex.apollo.service.spark.SparkErrors;
import com.ixsadex.apollo.spark.SparkJobConfig;
import com.ixsadex.apollo.store.ItemStoreException;
import com.ixsadex.apollo.usage.source.codahale.UsageMetricRegistry;
import com.ixsadex.spark.job.config.recommender.ALSRecommenderSparkJobConfig;
import com.ixsadex.spark.job.recommender.ALSRecommenderSparkJobBuilder;
import com.ixsadex.spark.ml.recommenders.ALSRecommender;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.configuration.MapConfiguration;
import org.apache.commons.lang.time.DateUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered under the service name "recommend" and served at /recommend; each endpoint method
 * overrides its declaration in RecommendationClientResource.
 */
@ServiceName(RecommendationResource.NAME)
@Path("/recommend")
public class RecommendationResource extends AbstractResource implements RecommendationClientResource {

  private static final Logger LOG = LoggerFactory.getLogger(RecommendationResource.class);

  public static final String NAME = "recommend";
  public static final String RECOMMENDER = "recommender";

  /**
   * MetricRegistry.name joins its parts with dots, so this is
   * "recommender.itemsForQuery.counter.rate". The *_TIMER names below are registered as plain
   * counters, and the handlers add elapsed milliseconds to them instead of 1.
   */
  public static final String ITEMS_FOR_QUERY_COUNTER = MetricRegistry.name(RECOMMENDER, "itemsForQuery", "counter", "rate");
  public static final String ITEMS_FOR_QUERY_TIMER = MetricRegistry.name(RECOMMENDER, "itemsForQuery", "timer", "rate");
  public static final String QUERIES_FOR_ITEM_COUNTER = MetricRegistry.name(RECOMMENDER, "queriesForItem", "counter", "rate");
  public static final String QUERIES_FOR_ITEM_TIMER = MetricRegistry.name(RECOMMENDER, "queriesForItem", "timer", "rate");
  public static final String ITEMS_FOR_ITEM_COUNTER = MetricRegistry.name(RECOMMENDER, "itemsForItem", "counter", "rate");
  public static final String ITEMS_FOR_ITEM_TIMER = MetricRegistry.name(RECOMMENDER, "itemsForItem", "timer", "rate");

  /**
   * Keys read from the feature's params map to choose which recommenders to build. In
   * enableRecommendationsFeature the first two default to true and the last two to false.
   */
  public static final String ITEMS_FOR_USER = "itemsForUser";
  public static final String ITEMS_FOR_ITEM = "itemsForItem";
  public static final String QUERIES_FOR_QUERY = "queriesForQuery";
  public static final String ITEMS_FOR_QUERY = "itemsForQuery";

  // %s is replaced by the collection name
  protected static final String ITEMS_FOR_USER_COLLECTION_FORMAT = "%s_items_for_user_recommendations";
  // %s is replaced by the collection name
  protected static final String ITEMS_FOR_ITEM_COLLECTION_FORMAT = "%s_items_for_item_recommendations";
  // %s is replaced by the collection name
  protected static final String ITEMS_FOR_QUERY_COLLECTION_FORMAT = "%s_items_for_query_recommendations";
  // %s is replaced by the collection name
  protected static final String QUERIES_FOR_QUERY_COLLECTION_FORMAT = "%s_queries_for_query_recommendations";

  /**
   * The first prefix is what enableRecommendationsFeature passes for the per-type recommendation
   * collections. The second is passed only when the shared model collection is created.
   */
  public static final String CONFIG_PREFIX = "com.ixsadex.apollo.recommenders.collections.";
  public static final String RECOMMENDER_MODELS_CONFIG_PREFIX = "com.ixsadex.apollo.recommenders.modelCollection.";

  /**
   * Public key name kept for callers; nothing in this class reads it.
   */
  public static final String ID_FIELD = "idField";

  // something like "recommendations-<data_collection>"
  private static final String RECOMMENDATION_OBJECT_GROUP_FORMAT = "recommendations-%s";
  // something like "<type>-recommendations-<data_collection>"
  private static final String RECOMMENDATION_SUBGROUP_FORMAT = "%s-recommendations-%s";

  /**
   * Collaborators injected once by the constructor and shared by every request, so this resource
   * holds no per-request state of its own.
   */
  private final SolrSearch solrSearch;
  private final CollectionComponent collectionComponent;
  private final CollectionManager collectionManager;
  private final ClientComponent clientComponent;
  private final LinkManager linkManager;

  /**
   * Each pair is a request counter (incremented by 1) and an elapsed-time counter (incremented by
   * milliseconds). Dividing the second by the first gives the mean latency per endpoint.
   */
  private final Counter itemsForQueryCounter;
  private final Counter itemsForQueryTimer;
  private final Counter queriesForItemCounter;
  private final Counter queriesForItemTimer;
  private final Counter itemsForItemCounter;
  private final Counter itemsForItemTimer;
  /**
   * Supplies the signal aggregation collection name for a collection, and the default schedule
   * frequency through getInt.
   */
  private final RecommendationConfig config;

  private final ObjectMapper objectMapper;
  private final LicenseManager licenseManager;


  /**
   * Injected constructor that stores the collaborators and fetches the six counters from the usage
   * registry. MetricRegistry.counter returns the existing counter when the name is already
   * registered, so building several instances shares the same counts.
   */
  @Inject
  public RecommendationResource(ServiceInstanceFactory serviceFactory, SolrSearch solrSearch,
                                RecommendationConfig recommendationConfig, CollectionManager collectionManager,
                                CollectionComponent collectionComponent, UsageMetricRegistry usageMetricRegistry,
                                ClientComponent clientComponent, LinkManager linkManager, ObjectMapper objectMapper,
                                LicenseManager licenseManager) throws Exception {
    super(serviceFactory);
    this.solrSearch = solrSearch;
    this.collectionComponent = collectionComponent;
    this.collectionManager = collectionManager;
    this.config = recommendationConfig;
    this.clientComponent = clientComponent;
    this.linkManager = linkManager;
    this.objectMapper = objectMapper;
    this.licenseManager = licenseManager;

    // The timer and counter fields are assigned in a different order for itemsForItem, but each is
    // looked up by its own name, so the order has no effect.
    itemsForQueryCounter = usageMetricRegistry.getMetricRegistry()
        .counter(ITEMS_FOR_QUERY_COUNTER);
    itemsForQueryTimer = usageMetricRegistry.getMetricRegistry()
        .counter(ITEMS_FOR_QUERY_TIMER);
    queriesForItemCounter = usageMetricRegistry.getMetricRegistry()
        .counter(QUERIES_FOR_ITEM_COUNTER);
    queriesForItemTimer = usageMetricRegistry.getMetricRegistry()
        .counter(QUERIES_FOR_ITEM_TIMER);
    itemsForItemTimer = usageMetricRegistry.getMetricRegistry()
        .counter(ITEMS_FOR_ITEM_TIMER);
    itemsForItemCounter = usageMetricRegistry.getMetricRegistry()
        .counter(ITEMS_FOR_ITEM_COUNTER);
  }

  /**
   * GET /recommend/{collection}/itemsForQuery. Returns documents recommended for the free-text
   * query q. rows defaults to 10, aggrRows to 100, aggrType to "*" and debug to false; fq may
   * repeat to add several filter queries.
   */
  @Override
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("{collection}/itemsForQuery")
  @Timed
  public RecommendationResponse<DocumentResult> getItemsForQuery(@PathParam("collection") String collection,
                                              @QueryParam("q") String query,
                                              @QueryParam("rows") @DefaultValue("10") Integer rows,
                                              @QueryParam("fq") List<String> filterQueries,
                                              @QueryParam("aggrRows") @DefaultValue("100") Integer aggrRows,
                                              @QueryParam("aggrType") @DefaultValue("*") String aggrType,
                                              @QueryParam("debug") @DefaultValue("false") Boolean debug)
      throws RESTError {

    // Counted before any validation, so requests that are later rejected with 404 or 400 still
    // raise the request counter and add their time.
    itemsForQueryCounter.inc();
    long startTime = System.currentTimeMillis();

    // Stays null when any check throws, which lets the finally block skip the response header
    // update.
    RecommendationResponse<DocumentResult> recommendationResponse = null;

    // RESTErrors thrown by the checks are not caught by the catch below. They pass straight to the
    // caller after the finally block records the time.
    try {
      // Checks run in a fixed order: unknown collection gives 404, a collection that exists but
      // cannot be loaded gives 500, a missing or disabled signals feature gives 404, and only then
      // is the query validated (400).
      if (!collectionComponent.hasCollection(collection))
        throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists, "Collection does not exist");

      Optional<Collection> collectionOptional = collectionComponent.getCollection(collection);
      if (!collectionOptional.isPresent()) {
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General);
      }

      Collection foundCollection = collectionOptional.get();

      // The signals feature must exist and have enabled set. A feature present with enabled false
      // is rejected the same as an absent one.
      Optional<Feature> signalsFeature = foundCollection.getFeature("signals");

      if (!signalsFeature.isPresent() || !signalsFeature.get().enabled) {
        throw new RESTError(Response.Status.NOT_FOUND, RecommendationErrors.DisabledFeature,
            "Signals feature not enabled for collection");
      }

      // Both null and "" are rejected, so the Solr lookup never runs with an empty query.
      if (query == null || query.isEmpty()) {
        throw new RESTError(Response.Status.BAD_REQUEST, RecommendationErrors.NullQuery,
            "Query should not be null or empty");
      }

      // Seven-argument form carrying the query, filters, both row limits, collection, aggregation
      // type and debug flag. The other endpoints use shorter overloads of this constructor.
      RecommenderQueryParams queryParams = new RecommenderQueryParams(query, filterQueries, rows, aggrRows, collection,
                                                                      aggrType, debug);

      LOG.debug("Input query parameters for itemsForQuery are " + queryParams.toString());

      // The second argument is passed as null here. ItemStoreException from this call is turned
      // into a generic 500 below.
      recommendationResponse = solrSearch.getItemsFromSolr(queryParams, null);

    } catch (ItemStoreException e) {
      // The original exception is not attached, so the cause appears in neither the response nor
      // this log.
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General);
    } finally {
      // Runs whether the call succeeded or threw, so failed requests also add their elapsed
      // milliseconds to the time counter. Example: a start of 1000 and an end of 1042 add 42.
      long endTime = System.currentTimeMillis();
      long totalTime = endTime-startTime;
      itemsForQueryTimer.inc(totalTime);

      // The same totalTime is written into the response header. When debug is true it is also
      // written as the aggregation time in the debug info, which therefore covers the whole
      // request, not only the Solr part.
      if (recommendationResponse != null) {

        recommendationResponse.getResponseHeader().setTotalTime(totalTime);

        if(debug){
          recommendationResponse.getDebugInfo().setAggrTime(totalTime);
        }
      }
    }
    return recommendationResponse;
  }

  /**
   * GET /recommend/{collection}/queriesForItem. Returns queries associated with the document
   * docId, limited to rows results (default 10). It runs the same collection and signals checks as
   * getItemsForQuery, in the same order.
   */
  @Override
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("{collection}/queriesForItem")
  @Timed
  public RecommendationResponse<QueryResult> getQueriesForItem(@PathParam("collection") String collection,
                                              @QueryParam("docId") String docId,
                                              @QueryParam("rows") @DefaultValue("10") int rows,
                                              @QueryParam("aggrType") @DefaultValue("*") String aggrType)
      throws RESTError {

    queriesForItemCounter.inc();
    long startTime = System.currentTimeMillis();

    RecommendationResponse<QueryResult> recommendationResponse = null;

    try {
      if (!collectionComponent.hasCollection(collection))
        throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists, "Collection does not exist");

      Optional<Collection> collectionOptional = collectionComponent.getCollection(collection);
      if (!collectionOptional.isPresent()) {
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General);
      }

      Collection foundCollection = collectionOptional.get();

      Optional<Feature> signalsFeature = foundCollection.getFeature("signals");

      if (!signalsFeature.isPresent() || !signalsFeature.get().enabled) {
        throw new RESTError(Response.Status.NOT_FOUND, RecommendationErrors.DisabledFeature,
            "Signals feature not enabled for collection");
      }

      // docId replaces q as the required input; null or empty gives 400 with NullDocument.
      if (docId == null || docId.isEmpty()) {
        throw new RESTError(Response.Status.BAD_REQUEST, RecommendationErrors.NullDocument,
            "DocumentId should not be null or empty");
      }

      // Four-argument overload: no filters, aggrRows or debug flag for this lookup.
      RecommenderQueryParams queryParams = new RecommenderQueryParams(docId, rows, collection, aggrType);

      LOG.debug("Input query parameters for queriesForItem are " + queryParams.toString());

      recommendationResponse = solrSearch.getQueriesFromSolr(queryParams);

    } catch (ItemStoreException e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General);
    } finally {
      long endTime = System.currentTimeMillis();
      // Boxed Long here where the sibling handlers use a primitive; the value is unboxed when
      // added to the counter.
      Long totalTime = endTime-startTime;
      queriesForItemTimer.inc(totalTime);
      if (recommendationResponse != null) {
        recommendationResponse.getResponseHeader().setTotalTime(totalTime);
      }
    }
    return recommendationResponse;
  }

  /**
   * GET /recommend/{collection}/itemsForItem. Returns documents similar to docId. shinglesLimit
   * (20) and termsLimit (30) are passed through with aggrRows (100) and rows (10) to shape the
   * lookup in SolrSearch.
   */
  @Override
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("{collection}/itemsForItem")
  @Timed
  public RecommendationResponse<DocumentResult> getItemsForItem(@PathParam("collection") String collection,
                                             @QueryParam("docId") String docId,
                                             @QueryParam("shinglesLimit") @DefaultValue("20") int shinglesLimit,
                                             @QueryParam("termsLimit") @DefaultValue("30") int termsLimit,
                                             @QueryParam("aggrRows") @DefaultValue("100") int aggrRows,
                                             @QueryParam("rows") @DefaultValue("10") int rows,
                                             @QueryParam("aggrType") @DefaultValue("*") String aggrType)
      throws RESTError {

    itemsForItemCounter.inc();
    long startTime = System.currentTimeMillis();

    RecommendationResponse<DocumentResult> recommendationResponse = null;

    try {
      if (!collectionComponent.hasCollection(collection))
        throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists, "Collection does not exist");

      Optional<Collection> collectionOptional = collectionComponent.getCollection(collection);
      if (!collectionOptional.isPresent()) {
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General);
      }

      Collection foundCollection = collectionOptional.get();

      Optional<Feature> signalsFeature = foundCollection.getFeature("signals");

      if (!signalsFeature.isPresent() || !signalsFeature.get().enabled) {
        throw new RESTError(Response.Status.NOT_FOUND, RecommendationErrors.DisabledFeature,
            "Signals feature not enabled for collection");
      }

      if (docId == null || docId.isEmpty()) {
        throw new RESTError(Response.Status.BAD_REQUEST, RecommendationErrors.NullDocument,
            "DocumentId should not be null or empty");
      }

      // Argument order matters for this overload: aggrRows comes before rows, then the collection
      // and the two limits.
      RecommenderQueryParams queryParams = new RecommenderQueryParams(docId, aggrRows, rows, collection, shinglesLimit, termsLimit, aggrType);

      LOG.debug("Input query parameters for itemsForItem are " + queryParams.toString());

      recommendationResponse = solrSearch.getItemsForItem(queryParams);

    } catch (ItemStoreException e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General);
    } finally {
      long endTime = System.currentTimeMillis();
      long totalTime = endTime-startTime;
      itemsForItemTimer.inc(totalTime);
      if (recommendationResponse != null) {
        recommendationResponse.getResponseHeader().setTotalTime(totalTime);
      }
    }
    return recommendationResponse;
  }

  /**
   * POST /recommend is kept only to answer every call with 410 Gone and the RecommendationPOST
   * error; it never stores anything.
   */
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Timed
  @Override
  public void postRecommendation() throws RESTError {
    throw new RESTError(Response.Status.GONE, RecommendationErrors.RecommendationPOST,
                        "Posting to recommendations is not supported");
  }

  /**
   * POST /recommend/_changed receives a Feature whenever a collection's recommendation feature
   * changes. Depending on feature.enabled it either builds the recommendation resources or tears
   * them down.
   */
  @Override
  @POST
  @Path("_changed")
  @Consumes(MediaType.APPLICATION_JSON)
  @Timed
  public void changeCallback(Feature feature) throws RESTError {
    LOG.info(feature.name + " feature for " + feature.collectionId + " was changed; enabled? " + feature.enabled);

    Optional<Collection> collectionOption;
    // Any failure to read the collection, checked or unchecked, becomes a 500 that carries the
    // collection id and the cause.
    try {
      collectionOption = collectionComponent.getCollection(feature.collectionId);
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General,
          "Unable to read collection " + feature.collectionId, e);
    }

    // An unknown collection is logged and ignored rather than rejected, so a change notice for a
    // collection that has since gone away completes normally.
    if (!collectionOption.isPresent()) {
      LOG.warn("We don't know about collection {}, nothing to do", feature.collectionId);
      return;
    }

    Collection collection = collectionOption.get();

    // Enabling requires the licence check in isLicensed and fails with 403 before anything is
    // created. Disabling has no licence check, so cleanup works without the capability.
    if (feature.enabled) {
      if (!isLicensed()) {
        throw new RESTError(Response.Status.FORBIDDEN, SparkErrors.JobNotLicensed, "Not licensed to run recommendations! Fusion AI license required.");
      }
      enableRecommendationsFeature(feature, collection);
    } else {
      // Accepts either a Boolean or a String value because it goes through toString. Example:
      // "true" or Boolean.TRUE give purge=true; a missing key, "no" or "1" give false.
      boolean purge = feature.params.get("purge") != null && Boolean.parseBoolean(feature.params.get("purge").toString());

      // first find the object group, then recursively delete all parts of it
      List<ObjectGroup> groups = clientComponent.getWithRetries(ObjectGroupClientResource.class, ObjectGroupClientResource::getAllEntities);
      // Exact-name match on "recommendations-<collectionId>". With several groups of that name,
      // only the first one returned by the client is deleted.
      String groupName = getGroupName(feature.collectionId);
      ObjectGroup group = groups.stream()
          .filter(g -> groupName.equals(g.getName()))
          .findFirst()
          .orElse(null);
      // No group means enabling never ran or the group was already removed; that case is only
      // logged, so repeated disable calls succeed.
      if (group != null) {
        deleteGroup(feature.collectionId, purge, group.getId());
      } else {
        LOG.warn("Could not find recommendation group for collection {}, cannot delete", feature.collectionId);
      }
    }
  }

  /**
   * Builds every resource the requested recommenders need, and can be re-run: each step either
   * checks for existence first or tolerates an already-exists error. Order matters: the group and
   * model collection are created before the subgroups link to them, and each pipeline names the
   * recommendation collection created just before it.
   */
  private void enableRecommendationsFeature(Feature feature, Collection collection) throws RESTError {
    // Wraps the feature params so the typed getters below can apply defaults. With delimiter
    // parsing disabled, a value such as "a,b" stays one string instead of being split into a list.
    final MapConfiguration featureParamConfig = new MapConfiguration(feature.params);
    featureParamConfig.setDelimiterParsingDisabled(true);

    // Recommendations read from the signals collections, so the signals feature is switched on
    // first if it is missing or disabled.
    Optional<Feature> signalsFeature = collection.getFeature("signals");
    LOG.info("Signals feature for " + collection.getId() + " is: " + signalsFeature);
    if (!signalsFeature.isPresent() || !signalsFeature.get().enabled) {
      LOG.info("Enabling signals feature on " + collection.getId());
      Optional<CollectionClientResource> maybeCollectionClientResource = clientComponent
          .getResourceClient(CollectionClientResource.class);
      // When no collection client is available this only logs an error and carries on, so the
      // later steps still run with signals possibly disabled.
      if (maybeCollectionClientResource != null && maybeCollectionClientResource.isPresent()) {
        maybeCollectionClientResource.get().overwriteFeature(collection.getId(), "signals", true, IfMatchHeader.DEFAULT, Collections.singletonMap("enabled", true));
        LOG.info("Signals feature enabled on " + collection.getId());
      } else {
        LOG.error("Can't get CollectionClientResource to enable signals for " + collection.getId());
      }
    }


    try {
      // getBoolean throws if a value cannot be read as a boolean; that exception reaches the
      // generic catch at the end and becomes a 500.
      boolean itemsForUser = featureParamConfig.getBoolean(ITEMS_FOR_USER, true);
      boolean itemsForItem = featureParamConfig.getBoolean(ITEMS_FOR_ITEM, true);
      boolean queriesForQuery = featureParamConfig.getBoolean(QUERIES_FOR_QUERY, false);
      boolean itemsForQuery = featureParamConfig.getBoolean(ITEMS_FOR_QUERY, false);

      final String prefix = CONFIG_PREFIX;
      String itemsForUserRecCollection = null;
      String itemsForItemRecCollection = null;
      String itemsForQueryRecCollection = null;
      String queryForQueryRecCollection = null;

      // Ids of the two signal aggregation jobs, derived by SignalClientResource from the
      // collection id. The items recommenders use the first and the query recommenders the second,
      // and deleteGroup refuses to delete either.
      String itemsForUserAggregation = SignalClientResource.getUserItemPreferencesSparkJobId(collection.id);
      String queriesForUserAggregation = SignalClientResource.getUserQueryHistorySparkJobId(collection.id);
      // One model id shared by every recommender of the collection. Example: collection "products"
      // gives "products_recommender".
      String modelId = collection.id + "_recommender";
      String userIdField = getUserIdField(featureParamConfig);
      String itemIdField = getItemIdField(featureParamConfig);
      String weightField = getWeightField(featureParamConfig);
      String queryField = getQueryField(featureParamConfig);
      String signalAggrCollection = config.getSolrSignalAggrCollection(collection.id);

      // Default schedule period in minutes for the aggregation jobs; 1440 when the setting is
      // absent.
      int scheduleFreqMinutes = config.getInt("fusion.recommendations.defaultScheduleFrequencyMinutes", 1440);

      // Top-level group "recommendations-<collectionId>", linked to the data collection with
      // RelatesTo. Every subgroup below is linked to it with IsPartOf.
      FusionResource groupResource = getOrCreateGroupResource(feature.collectionId);

      // The signals collections are created or fetched through the signals service with retries.
      // Their returned names feed the pipeline stages and the HasPart links of every subgroup.
      SignalClientResource.CollectionNames collectionNames =
          clientComponent.getWithRetries(SignalClientResource.class, c -> c.createSignalsCollections(feature.collectionId, feature.params));
      String signalsCollection = collectionNames.getSignalsCollection();
      // The model collection is linked directly to the top group rather than to a subgroup,
      // because all recommenders share it.
      String recommenderModelsCollection = createRecommenderModelCollection(feature.collectionId);
      linkManager.addLinkIfNotExists(groupResource, FusionResource.collection(recommenderModelsCollection), LinkType.HasPart);


      /* create collections/jobs/pipelines etc. as needed */

      FusionResource itemsForUserGroup;
      // Items-for-user block: a subgroup linked to both signals collections, a recommendation
      // collection such as "products_items_for_user_recommendations", and a query pipeline with
      // the same id as that collection.
      if (itemsForUser) {
        // intern a group for all resources related to user items recommendations for this collection
        itemsForUserGroup = getOrCreateSubgroupResource(feature.collectionId, "items-for-user", groupResource);
        linkManager.addLinkIfNotExists(itemsForUserGroup, FusionResource.collection(collectionNames.getSignalsAggrCollection()), LinkType.HasPart);
        linkManager.addLinkIfNotExists(itemsForUserGroup, FusionResource.collection(collectionNames.getSignalsCollection()), LinkType.HasPart);

        final String collectionId = String.format(ITEMS_FOR_USER_COLLECTION_FORMAT, collection.id);
        createRecommenderCollection(collectionId, feature.collectionId, featureParamConfig, prefix, itemsForUserGroup);
        itemsForUserRecCollection = collectionId;
        final String pipelineId = collectionId;

        // An existing pipeline is left untouched and is not linked into the subgroup, so only
        // pipelines created here are later found and deleted by deleteGroup.
        if (pipelineExists(pipelineId)) {
          LOG.info("Query Pipeline named '" + pipelineId + "' already exists, not creating a new one.");
        } else {
          LOG.info("Query Pipeline named '" + pipelineId + "' not found, creating new for recommendations.");

          // Starts from the search-defaults template under the new pipeline id and copies its
          // stage list into a mutable list before inserting stages.
          QueryPipelineDefinition pipeline =
              clientComponent.getWithRetries(QueryPipelineTemplateClientResource.class,
              c -> c.getSearchDefaultsTemplate(pipelineId));
          List<StageConfig> newStages = new ArrayList<>(pipeline.getStageConfigurations());

          //
          // User Recommendation
          //

          //TODO: make the number of items to request from the recommender service (here 10) tied to the number of rows parameter passed into the recommendation pipeline
          final UserRecommendationStageConfig recommendationStageConfig = new UserRecommendationStageConfig(
              "user-rec", 10, modelId, itemsForUserRecCollection, null, "As Boosts", "userId", "itemId", "weight",
              ALSRecommender.MODEL_ID_FIELD(), defaultRecScaleRange(), true, signalsCollection,
              recommenderModelsCollection, null, null, "id");
          // Index 0 puts the recommendation stage ahead of all template stages. The recommendation
          // stages here get the default scale range of 5.0 to 15.0 through their constructors.
          newStages.add(0, recommendationStageConfig);
          // Runs after the insertion, so every stage in the list whose type is "recommendation" at
          // this point gets the 1.1 to 5.0 range.
          addScaleRangeToSignalBoostStage(newStages);

          // finish up ...
          QueryPipelineDefinition newPipeline = pipeline.getFactory().newPipelineDefinition(pipeline.getId(),
              newStages, pipeline.getProperties(), pipeline.getAdditionalProperties());
          // The pipeline is created before it is linked, so a failed create leaves no dangling
          // link in the group.
          clientComponent.executeWithRetries(QueryPipelineClientResource.class, c -> c.createPipeline(newPipeline));
          linkManager.addLinkIfNotExists(itemsForUserGroup, FusionResource.queryPipeline(pipelineId), LinkType.HasPart);
        }
      } else {
        itemsForUserGroup = null;
      }

      // Items-for-item block, built like the items-for-user one but with an item-to-item stage
      // that reads itemId, otherItemId and sim, and with no signals or model collection arguments.
      FusionResource itemsForItemGroup;
      if (itemsForItem) {
        // intern all resources for a group related to item to item recommendations for this collection
        itemsForItemGroup = getOrCreateSubgroupResource(feature.collectionId, "items-for-item", groupResource);
        linkManager.addLinkIfNotExists(itemsForItemGroup, FusionResource.collection(collectionNames.getSignalsAggrCollection()), LinkType.HasPart);
        linkManager.addLinkIfNotExists(itemsForItemGroup, FusionResource.collection(collectionNames.getSignalsCollection()), LinkType.HasPart);

        final String collectionId = String.format(ITEMS_FOR_ITEM_COLLECTION_FORMAT, collection.id);
        createRecommenderCollection(collectionId, feature.collectionId, featureParamConfig, prefix, itemsForItemGroup);
        itemsForItemRecCollection = collectionId;
        final String pipelineId = collectionId;

        if (pipelineExists(pipelineId)) {
          LOG.info("Query Pipeline named '" + pipelineId + "' already exists, not creating a new one.");
        } else {
          QueryPipelineDefinition pipeline =
              clientComponent.getWithRetries(QueryPipelineTemplateClientResource.class,
                  c -> c.getSearchDefaultsTemplate(pipelineId));
          List<StageConfig> newStages = new ArrayList<>(pipeline.getStageConfigurations());

          //
          // Item to Item Recommendation
          //

          ItemRecommendationStageConfig recommendationStageConfig = new ItemRecommendationStageConfig(
              "item-rec", 10, modelId, itemsForItemRecCollection, null, "As Boosts", "itemId", "otherItemId", "sim",
              ALSRecommender.MODEL_ID_FIELD(), defaultRecScaleRange(), true, null, null, "id");
          // Also inserted at index 0; the template stages keep their relative order after it.
          newStages.add(0, recommendationStageConfig);
          addScaleRangeToSignalBoostStage(newStages);

          // finish up ...
          QueryPipelineDefinition newPipeline = pipeline.getFactory().newPipelineDefinition(pipeline.getId(),
                  newStages, pipeline.getProperties(), pipeline.getAdditionalProperties());
          clientComponent.executeWithRetries(QueryPipelineClientResource.class, c -> c.createPipeline(newPipeline));
          linkManager.addLinkIfNotExists(itemsForItemGroup, FusionResource.queryPipeline(pipelineId), LinkType.HasPart);
        }
      } else {
        itemsForItemGroup = null;
      }

      // One aggregation and one Spark job serve both item recommenders. notNull drops the subgroup
      // that was not built, so the jobs link only to the subgroups that exist. Example:
      // itemsForUser on and itemsForItem off links the jobs to the items-for-user subgroup only.
      if (itemsForUser || itemsForItem) {
        createAggregationsAndSparkJobs(itemsForUserRecCollection, itemsForItemRecCollection, feature.collectionId,
            recommenderModelsCollection, "item", itemsForUserAggregation, modelId,
            userIdField, itemIdField, weightField, signalAggrCollection, scheduleFreqMinutes, signalsCollection,
            notNull(itemsForItemGroup, itemsForUserGroup));
      }

      FusionResource itemsForQueryGroup;
      // The query-based recommenders get a subgroup and a recommendation collection but no query
      // pipeline here.
      if(itemsForQuery) {
        itemsForQueryGroup = getOrCreateSubgroupResource(feature.collectionId, "items-for-query", groupResource);
        linkManager.addLinkIfNotExists(itemsForQueryGroup, FusionResource.collection(collectionNames.getSignalsAggrCollection()), LinkType.HasPart);
        linkManager.addLinkIfNotExists(itemsForQueryGroup, FusionResource.collection(collectionNames.getSignalsCollection()), LinkType.HasPart);

        final String collectionId = String.format(ITEMS_FOR_QUERY_COLLECTION_FORMAT, collection.id);
        createRecommenderCollection(collectionId, feature.collectionId, featureParamConfig, prefix, itemsForQueryGroup);
        itemsForQueryRecCollection = collectionId;
      } else {
        itemsForQueryGroup = null;
      }
      FusionResource queriesForQueryGroup;
      if(queriesForQuery) {
        queriesForQueryGroup = getOrCreateSubgroupResource(feature.collectionId, "queries-for-query", groupResource);
        linkManager.addLinkIfNotExists(queriesForQueryGroup, FusionResource.collection(collectionNames.getSignalsAggrCollection()), LinkType.HasPart);
        linkManager.addLinkIfNotExists(queriesForQueryGroup, FusionResource.collection(collectionNames.getSignalsCollection()), LinkType.HasPart);

        final String collectionId = String.format(QUERIES_FOR_QUERY_COLLECTION_FORMAT, collection.id);
        createRecommenderCollection(collectionId, feature.collectionId, featureParamConfig, prefix, queriesForQueryGroup);
        queryForQueryRecCollection = collectionId;
      } else {
        queriesForQueryGroup = null;
      }

      // Same as the items call but with type "query", the query-history aggregation and the query
      // field in place of the item id field. The Spark job id becomes
      // "<collection>_query_recommendations".
      if(itemsForQuery || queriesForQuery) {
        createAggregationsAndSparkJobs(itemsForQueryRecCollection, queryForQueryRecCollection, feature.collectionId,
                recommenderModelsCollection, "query", queriesForUserAggregation, modelId,
                userIdField, queryField, weightField, signalAggrCollection, scheduleFreqMinutes, signalsCollection,
                notNull(itemsForQueryGroup, queriesForQueryGroup));
      }
    } catch (RESTError restError) {
      // A RESTError keeps its own status when rethrown; anything else falls to the next catch and
      // becomes a generic 500 carrying the cause.
      LOG.error("Unable to enable recommendations for " + feature.name, restError);
      throw restError;
    } catch (Exception e) {
      String error = "Unable to enable recommendations for " + feature.name;
      LOG.error(error, e);
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, error, e);
    }
  }

  /**
   * The model collection name comes from ALSRecommenderSparkJobBuilder, and the collection is
   * created only when absent. It has no related collection and no group link here; the caller adds
   * the group link.
   */
  private String createRecommenderModelCollection(String collectionId) throws RESTError {
    final String recommenderModelsCollectionName = ALSRecommenderSparkJobBuilder.modelCollectionName(collectionId, linkManager);
    if (!collectionComponent.hasCollection(recommenderModelsCollectionName)) {
      createRecommenderCollection(recommenderModelsCollectionName, null, null, RECOMMENDER_MODELS_CONFIG_PREFIX, null);
    }
    return recommenderModelsCollectionName;
  }

  /**
   * Scale range given to the recommendation stages when they are constructed.
   */
  @NotNull
  private AdvancedBoostStageConfig.ScaleRange defaultRecScaleRange() {
    return new AdvancedBoostStageConfig.ScaleRange(5.0, 15.0);
  }

  /**
   * Rewrites each stage of type "recommendation" through Jackson: the stage becomes a JSON tree,
   * its scaleRange is replaced with 1.1 to 5.0, and the tree is read back as the same concrete
   * class.
   */
  private void addScaleRangeToSignalBoostStage(List<StageConfig> newStages) {
    for(StageConfig newStage : newStages){
      if(newStage.getType().equals("recommendation")){
        // indexOf finds the first element equal to the stage, and set replaces only that slot.
        // Because set does not change the list's size, the for-each loop can go on.
        int index = newStages.indexOf(newStage);
        ObjectNode existing = objectMapper.valueToTree(newStage);
        AdvancedBoostStageConfig.ScaleRange scaleRange = new AdvancedBoostStageConfig.ScaleRange(1.1, 5.0);
        existing.put("scaleRange", objectMapper.valueToTree(scaleRange));
        try {
          // treeToValue needs the stage's own runtime class so its subtype fields survive the
          // round trip. If it fails, the original stage stays in the list without the new range.
          newStages.set(index, objectMapper.treeToValue(existing, newStage.getClass()));
        } catch (IOException e) {
          LOG.warn("Error while trying to set a scale range in the recommendation stage in the recommendation pipeline. Continuing, but without a scale range. Error was: ", e);
        }
      }
    }
  }

  /**
   * Tears down one group by following its HasPart links. Subgroups are handled by recursion; each
   * other part is unlinked when it is shared and deleted when not. Failures on single parts are
   * logged and skipped so the rest of the cleanup continues. The group itself is deleted only when
   * purge is set.
   */
  private void deleteGroup(String collectionId, boolean purge, String groupId) {
    FusionResource group = FusionResource.create(FusionResourceType.GROUP, groupId);
    // Links where the group is subject or object. A null stream means there is nothing to walk,
    // and the method goes straight to the optional group deletion.
    Stream<Link> links = linkManager.getLinksInvolving(group, true);
    LOG.debug("Attempting to delete recommendations group {}", group.getSimpleName());
    if (links != null) {
      // for each resource, determine if the thing is possibly related to other things. if so, break the link, otherwise
      // issue a delete call on that resource.
      links.filter(l -> l.getLinkType().equals(LinkType.HasPart))
          .forEach(l -> {
            // Only HasPart links pass the filter above, so the subgroup IsPartOf links and the
            // RelatesTo link to the data collection are never acted on here.
            LOG.debug("link: " + l.toString());

            // if the related thing is a group, then we may be dealing with a subgroup, so recursively delete it
            if (l.getLinkType().equals(LinkType.HasPart) && l.getObject().getType().equals(FusionResourceType.GROUP)) {
              // Subgroups are emptied, and deleted when purge is set, before the parent group
              // itself is deleted below.
              LOG.debug("Recursively deleting subgroup '" + l.getObject() + "'");
              deleteGroup(collectionId, purge, l.getObject().getId());
            }
            else {
              // figure out related thing, which is on the 'object' side, unless we're deling with something like
              // HasChild/IsChildOf, in which case its the other way around.
              final FusionResource relatedThing;
              if (l.getLinkType().equals(LinkType.HasPart)) {
                relatedThing = l.getObject();
              } else {
                relatedThing = l.getSubject();
              }
              LOG.debug("Found relatedThing: " + relatedThing);

              // if the related thing has more links than expected, then it's not safe to delete it
              final List<Link> alsoRelated = linkManager.getLinksInvolving(relatedThing, true)
                  .collect(Collectors.toList());

              // Shared-use test: more links than expectedLinks allows means something else refers
              // to the part. Example: a query pipeline with 2 links exceeds 1, so only this
              // group's link is removed and the pipeline stays.
              if (alsoRelated.size() > expectedLinks(relatedThing)) {
                LOG.info("Deactivating recommendations for " + collectionId + ", but not deleting related " +
                             relatedThing.getType().getPrettyName() + " " + relatedThing +
                             " because it is related to other things: " + alsoRelated);
                linkManager.deleteLink(l);
              } else {
                // now we know its safe to "delete" related thing
                String itemsForUserAggregation = SignalClientResource.getUserItemPreferencesSparkJobId(collectionId);
                String queriesForUserAggregation = SignalClientResource.getUserQueryHistorySparkJobId(collectionId);

                // Those aggregation jobs are never deleted here, even with purge, and their link
                // to the group is left in place.
                if (!relatedThing.getId().equals(itemsForUserAggregation) && !relatedThing.getId().equals(queriesForUserAggregation)) {
                  // Pipelines and Spark jobs are deleted on a plain disable. Collections survive
                  // unless purge is true.
                  if (!relatedThing.getType().equals(FusionResourceType.COLLECTION)) {
                    try {
                      LOG.info("Deleting " + relatedThing);
                      deleteEntity(relatedThing, purge);
                    } catch (RESTError deleteError) {
                      // don't fail the whole delete call if job fails for some reason
                      LOG.warn("Error deleting " + relatedThing.getId() + ", continuing: " + deleteError.toString());
                    }
                  } else {
                    // got a collection; it is only deleted when the purge option is requested
                    if (purge) {
                      try {
                        LOG.info("Deleting " + relatedThing);
                        deleteEntity(relatedThing, purge);
                      } catch (RESTError deleteError) {
                        // don't fail the whole delete call if job fails for some reason
                        LOG.warn("Error deleting " + relatedThing.getId() + ", continuing: " + deleteError.toString());
                      }
                    }
                  }
                } else {
                  LOG.info("Skip delete schedule for " + relatedThing.getId());
                }
              }
            }
          });
    }

    // Without purge the group object remains, emptied of the parts deleted above. Failure to
    // delete it is logged, not thrown.
    if (purge) {
      try {
        LOG.info(String.format("Deleting group %s", groupId));
        clientComponent.executeWithRetries(ObjectGroupClientResource.class, c -> c.deleteEntity(groupId, null));
      } catch (RESTError restError) {
        LOG.warn("Error while deleting the group '" + groupId + "'", restError);
      }
    }
  }

  // normally, each fusion resource should have no more than one link as part of disabling the recommendation feature
  // but for spark, you get an extra link related to it's "schedule" which in turn is represented as "job-config"
  private int expectedLinks(FusionResource relatedThing) {
    // A Spark job's limit is 2 because its schedule adds a second link besides the group's HasPart
    // link. Any other type is limited to 1.
    if (relatedThing.getType().equals(FusionResourceType.SPARK_JOB))
      return 2;
    return 1;
  }

  /**
   * Lists every query pipeline and compares ids exactly; the cost grows with the number of
   * pipelines on each call.
   */
  private boolean pipelineExists(String pipelineId) throws RESTError {
    final java.util.Collection<QueryPipelineDefinition> pipelines =
        clientComponent.getWithRetries(QueryPipelineClientResource.class, QueryPipelineClientResource::listPipelines);
    return pipelines.stream().anyMatch(p -> p.getId().equals(pipelineId));
  }

  /**
   * Drops null entries so callers can pass optional groups directly. Example: (null, g) gives an
   * array with only g, and (null, null) gives an empty array.
   */
  private FusionResource[] notNull(FusionResource ...resources) {
    return Stream.of(resources).filter(Objects::nonNull).toArray(FusionResource[]::new);
  }

  /**
   * Picks the delete call by resource type. Each supported type has its own client call, and other
   * types are only logged. Every exception, RESTError included, is caught and logged here.
   */
  private void deleteEntity(FusionResource entity, boolean purge) throws RESTError {
    try {
      if (entity.getType().equals(FusionResourceType.COLLECTION)) {
        // purge is passed for two of the flags, so a purge also asks the collection service to
        // remove what those flags control.
        clientComponent.executeWithRetries(CollectionClientResource.class,
            c -> c.deleteCollection(entity.getId(), purge, purge, false, IfMatchHeader.DEFAULT));
      } else if (entity.getType().equals(FusionResourceType.QUERY_PIPELINE)) {
        clientComponent.executeWithRetries(QueryPipelineClientResource.class, c -> c.deletePipeline(entity.getId(), IfMatchHeader.DEFAULT));
      } else if (entity.getType().equals(FusionResourceType.SPARK_JOB)) {
        // The job schedule is reset first and then the Spark configuration deleted, so no schedule
        // is left pointing at a job that no longer exists.
        clientComponent.executeWithRetries(JobClientResource.class, c -> c.resetJobConfig(entity.getSimpleName()));
        clientComponent.executeWithRetries(SparkClientResource.class, c -> c.deleteConfiguration(entity.getId()));
      } else {
        LOG.warn("Didn't know how to delete " + entity);
      }
    } catch (Exception e) {
      // Only the message is logged at warn; the full stack trace is logged only when debug logging
      // is on.
      LOG.warn("Error while trying to delete " + entity + " while deactivating recommenders feature:" + e.getMessage());
      if (LOG.isDebugEnabled()) {
        LOG.debug("Full stack was: ", e);
      }
    }
  }

  /**
   * Sets up one recommender family. An aggregation job turns signals into weights on a fixed
   * interval, and a Spark job trains on them; the Spark job is chained to run after each
   * successful aggregation. The first two arguments are the recommendation collections for the
   * family's two outputs, and either may be null when that recommender was not requested.
   */
  private void createAggregationsAndSparkJobs(String itemForXCollection, String similarityCollection,
                                              String collection,
                                              String modelCollection,
                                              String type,
                                              String aggregationId,
                                              String modelId,
                                              String userIdField,
                                              String itemIdField,
                                              String weightField,
                                              String signalAggrCollection,
                                              int scheduleFreqMinutes, String signalsCollection, FusionResource ...groups) throws RESTError {
    // create aggregation jobs if they don't already exist
    FusionResource aggregation = FusionResource.spark(aggregationId);
    // The schedule is created only together with a new aggregation. If the aggregation already
    // exists, its schedule is neither checked nor recreated here.
    if (!aggregationExists(aggregation)) {
      createAggregation(aggregation, signalsCollection, userIdField, weightField, itemIdField, collection, groups);
      scheduleAggregation(aggregation, scheduleFreqMinutes, groups);
    } else {
      LOG.info("Aggregation job " + aggregationId + " already exists.");
    }
    // create spark job if it doesn't already exist
    FusionResource sparkJob = createSparkJob(itemForXCollection, similarityCollection, collection, modelCollection, type,
        aggregationId, modelId, userIdField, itemIdField, signalAggrCollection, groups);
    // Always called, even when the Spark job already existed; scheduleSparkJob adds a chain
    // trigger only if no enabled schedule with triggers is found.
    scheduleSparkJob(sparkJob, aggregation, groups);
  }

  /**
   * Gives the aggregation job an enabled interval trigger unless such a schedule already exists.
   */
  private void scheduleAggregation(FusionResource aggregationJob, int scheduleFreqMinutes, FusionResource ...groupResources) throws RESTError {
    if (scheduleExists(aggregationJob)) {
      LOG.info("Schedule "+aggregationJob+" already exists, not recreating");
    } else {
      LOG.debug("Creating schedule for " + aggregationJob);
      // The minute count is converted into an interval and repeat unit by JobScheduleInterval; the
      // default frequency is 1440 minutes.
      JobScheduleInterval freqInterval = JobScheduleInterval.formatInterval(scheduleFreqMinutes);

      // The first run is set for one minute after now, then it repeats at the converted interval.
      JobConfig schedule =
          JobConfig.createJobConfig(aggregationJob,
                                    true,
                                    Collections.singletonList(new IntervalTrigger(true, freqInterval.getInterval(), freqInterval.getRepeatUnit(), DateUtils.addMinutes(new Date(), 1))));

      clientComponent.executeWithRetries(JobClientResource.class, c -> c.setJobConfig(aggregationJob.getSimpleName(), schedule));
    }
  }

  /**
   * Triggers the Spark job whenever the aggregation job finishes successfully, so training always
   * uses freshly aggregated weights rather than a timer of its own.
   */
  private void scheduleSparkJob(FusionResource sparkJob, FusionResource aggJob, FusionResource ...groupResources) throws RESTError {
    if (scheduleExists(sparkJob)) {
      LOG.info("Schedule "+sparkJob+" already exists, not recreating");
    } else {
      JobConfig schedule =
          JobConfig.createJobConfig(sparkJob,
                                    true,
                                    Collections.singletonList(new JobChainTriggerConfig(true,
                                                                                        JobChainTriggerConfig.TriggerType.ON_SUCCESS,
                                                                                        aggJob.getSimpleName())));

      clientComponent.executeWithRetries(JobClientResource.class, c -> c.setJobConfig(sparkJob.getSimpleName(), schedule));
    }
  }

  /**
   * A 404 means no schedule; any other error is rethrown. A schedule counts only when it is
   * enabled and has at least one trigger, so a disabled or trigger-less config gets overwritten by
   * the schedule methods.
   */
  private boolean scheduleExists(FusionResource sparkJob) throws RESTError {
    // we don't need to check for completions or the next job id. we only need to know if an
    // enabled schedule with triggers exists
    JobConfig schedule = null;
    try {
      schedule =
          clientComponent.getWithRetries(JobClientResource.class, c -> c.getJobConfig(sparkJob.getSimpleName()));
    } catch (RESTError re) {
      if (re.getHttpStatus() != 404) {
        throw re;
      }
    }

    if (schedule != null && schedule.isEnabled() && schedule.getTriggers().size() > 0)
      return true;

    return false;
  }

  /**
   * Subgroup named like "items-for-user-recommendations-products", linked to the top group with
   * IsPartOf. Because addLinkIfNotExists is used, repeat calls do not add duplicate links.
   */
  private FusionResource getOrCreateSubgroupResource(String collectionId, String subgroupType, FusionResource groupResource) throws RESTError {
    // create object group for the recommendation resources if it doesn't already exist
    final String groupName = getSubgroupName(collectionId, subgroupType);
    FusionResource subgroupResource = getOrCreateObjectGroup(groupName, "Objects facilitating " + subgroupType + " recommendations for '" + collectionId + "'");
    linkManager.addLinkIfNotExists(subgroupResource, groupResource, LinkType.IsPartOf);
    return subgroupResource;
  }

  private String getSubgroupName(String collectionId, String subgroupType) {
    return String.format(RECOMMENDATION_SUBGROUP_FORMAT, subgroupType, collectionId);
  }

  /**
   * Returns the top group for the collection, creating it if needed, and ensures its RelatesTo
   * link to the data collection.
   */
  private FusionResource getOrCreateGroupResource(String collectionId) throws RESTError {
    // create object group for the recommendation resources if it doesn't already exist
    final String groupName = getGroupName(collectionId);
    FusionResource groupResource = getOrCreateObjectGroup(groupName, "Recommendations for '" + collectionId + "'");
    linkManager.addLinkIfNotExists(groupResource, FusionResource.collection(collectionId), LinkType.RelatesTo);
    return groupResource;
  }

  /**
   * Fetches every object group and keeps those whose name equals groupName; when several match,
   * the first in the returned order wins.
   */
  private Optional<ObjectGroup> findGroupByName(String groupName) throws RESTError {
    final List<ObjectGroup> list = clientComponent
        .getWithRetries(ObjectGroupClientResource.class, c -> c.getAllEntities())
        .stream()
        .filter(o -> o.getName().equals(groupName))
        .collect(Collectors.toList());
    return list.isEmpty() ? Optional.absent() : Optional.of(list.get(0));
  }

  /**
   * Handles a 409 on create: another writer may have made the same group. The existing group's id
   * is looked up by name, and the original error is rethrown if no such group is found.
   */
  private FusionResource handleCreateGroupConflict(String groupId, String groupName, RESTError e) throws RESTError {
    LOG.warn("Could not create object group " + groupId, e);

    Optional<ObjectGroup> maybeGroup = findGroupByName(groupName);
    if (maybeGroup.isPresent()) {
      ObjectGroup matched = maybeGroup.get();
      LOG.info("Object group " + matched + " already exists, so we won't try to create it");
      groupId = matched.getId();
    } else {
      throw e;
    }
    return FusionResource.create(FusionResourceType.GROUP, groupId);
  }

  /**
   * Find-then-create. A name lookup runs first; otherwise a fresh UUID becomes the group id. A
   * concurrent create that ends in 409 is settled by looking the name up again.
   */
  private FusionResource getOrCreateObjectGroup(String groupName, String description) throws RESTError {
    Optional<ObjectGroup> maybeGroup = findGroupByName(groupName);
    if (maybeGroup.isPresent()) {
      ObjectGroup matched = maybeGroup.get();
      LOG.info("Object group " + matched + " already exists, so we won't try to create it");
      return FusionResource.create(FusionResourceType.GROUP, matched.getId());
    }
    String groupId = UUIDSupplier.DEFAULT.get();
    try {
      clientComponent.executeWithRetries(ObjectGroupClientResource.class,
          c -> c.createEntity(ObjectGroup.newSystemGroup(groupId, groupName, description)));
    } catch (RuntimeException ise) {
      // The retrying client may wrap a RESTError inside a RuntimeException, so the cause is
      // unwrapped. Any other runtime failure is rethrown unchanged.
      final Throwable t = ise.getCause();
      if (t == null || !(t instanceof RESTError))
        throw ise;
      final RESTError e = (RESTError)t;
      if (e.getHttpStatus() != Response.Status.CONFLICT.getStatusCode()) {
        throw e;
      }
      return handleCreateGroupConflict(groupId, groupName, e);
    } catch (RESTError e) {
      // Same 409 handling for a RESTError thrown directly; other statuses propagate.
      if (e.getHttpStatus() != Response.Status.CONFLICT.getStatusCode()) {
        throw e;
      }
      return handleCreateGroupConflict(groupId, groupName, e);
    }
    return FusionResource.create(FusionResourceType.GROUP, groupId);
  }

  // something like "recommendations-<data_collection>"
  private String getGroupName(String collectionId) {
    // Example: collection "products" gives "recommendations-products". changeCallback finds the
    // group to delete by this same name.
    return String.format(RECOMMENDATION_OBJECT_GROUP_FORMAT, collectionId);
  }

  /**
   * Creates the recommender Spark job configuration if it is absent, and links it into every given
   * group either way. The licence check runs here too, so reaching this method without the
   * capability gives 403 before any job is written.
   */
  private FusionResource createSparkJob(String userQueryRecommendationCollection, String queryQueryRecommendationCollection,
                                        String collection, String modelCollectionName, String type, String aggregationName,
                                        String modelId, String userIdField, String itemOrQueryField,
                                        String signalAggrCollection, FusionResource ...groupResources) throws RESTError {

    if (!isLicensed()) {
      throw new RESTError(Response.Status.FORBIDDEN, SparkErrors.JobNotLicensed, "Not licensed to create recommendation jobs! Fusion AI license required.");
    }

    // Example: collection "products" and type "item" give "products_item_recommendations".
    final String id = sparkJobId(collection, type);
    FusionResource fusionResource = FusionResource.spark(id);

    if (sparkJobExists(id)) {
      LOG.info("spark job " + id + " already exists, not recreating");
    } else {
      // The arguments are positional, so their order must follow ALSRecommenderSparkJobConfig's
      // constructor. The filter "aggr_id_s:<aggregationName>" limits training input to rows
      // written by that one aggregation job.
      ALSRecommenderSparkJobConfig sparkJobConfig = new ALSRecommenderSparkJobConfig(
          id,
          modelId,
          modelCollectionName,
          false,
          signalAggrCollection,
          Collections.emptyMap(),
          userQueryRecommendationCollection,
          null,
          queryQueryRecommendationCollection,
          "aggr_id_s:" + aggregationName,
          null,
          null,
          userIdField,
          itemOrQueryField,
          "weight_d",
          null,
          null,
          null,
          null,
          null,
          null,
          null,
          null,
          null,
          null,
          true,
          false,
          true,
          null,
          null,
          null,
          Collections.EMPTY_LIST);

      clientComponent.executeWithRetries(SparkClientResource.class, c -> c.createConfiguration(sparkJobConfig));
    }

    // Links are added even when the job already existed, so re-enabling with a different set of
    // recommenders attaches the shared job to the new subgroups.
    for(FusionResource groupResource: groupResources) {
      linkManager.addLinkIfNotExists(groupResource, fusionResource, LinkType.HasPart);
    }

    return fusionResource;
  }

  /**
   * Lists every Spark configuration and compares ids exactly.
   */
  private boolean sparkJobExists(String id) throws RESTError {
    final List<SparkJobConfig> jobConfigs =
        clientComponent.getWithRetries(SparkClientResource.class, SparkClientResource::listConfigurations);
    return jobConfigs.stream().anyMatch(p -> p.getId().equals(id));
  }

  private String sparkJobId(String collectionName, String type) {
    return collectionName + "_" + type + "_recommendations";
  }

  /**
   * Builds and stores a SQL aggregation that sums click signals per item (or query) and user, with
   * a time-decayed weight. It is skipped when the job already exists, but the group links are
   * still added.
   */
  private void createAggregation(FusionResource aggregation, String collectionName, String userIdField,
                                 String weightField, String itemOrQueryField, String primaryCollection,
                                 FusionResource ...groupResources) throws RESTError {
    if (aggregationExists(aggregation)) {
      LOG.info("aggregation '" + aggregation.getId() + "' already exists, not recreating");
    } else {
      LOG.debug("Creating " + aggregation);

      // The table queried is the collection passed in, which is the signals collection in
      // enableRecommendationsFeature.
      final String tableName = collectionName;

      String groupBy = "";
      String groupByProject = "";
      // The default field names are read from the raw columns and renamed with AS; any other field
      // name is grouped and selected as a quoted identifier.
      if("doc_id_s".equals(itemOrQueryField)){
        groupBy += "doc_id";
        groupByProject += "doc_id AS doc_id_s";
      } else {
        groupBy += quoteIdentifier(itemOrQueryField);
        groupByProject += quoteIdentifier(itemOrQueryField);
      }
      groupBy += ", ";
      groupByProject += ", ";
      // Example with defaults: groupByProject becomes "doc_id AS doc_id_s, user_id AS user_id_s"
      // and groupBy "doc_id, user_id". With queryField "query_s", groupByProject becomes
      // "`query_s`, user_id AS user_id_s".
      if("user_id_s".equals(userIdField)){
        groupBy += "user_id";
        groupByProject += "user_id AS user_id_s";
      } else {
        groupBy += quoteIdentifier(userIdField);
        groupByProject += quoteIdentifier(userIdField);
      }

      // With defaults this gives "SELECT SUM(count_i) AS aggr_count_i, doc_id AS doc_id_s, user_id
      // AS user_id_s, time_decay(count_i, timestamp_tdt) AS `weight_d` FROM <signals> WHERE type =
      // 'click' GROUP BY doc_id, user_id". Only click signals count.
      final String sql =
          "SELECT SUM(count_i) AS aggr_count_i, " +
              groupByProject + ", time_decay(count_i" +
              ", timestamp_tdt" +
              ") AS " + quoteIdentifier(weightField) + " FROM " + tableName + " WHERE type = 'click' GROUP BY " + groupBy;

      AggregationType.AggregationTypeBuilder builder = AggregationType.builder();
      builder.setSql(sql);

      // The job id is the aggregation resource id, and that id is also what the Spark job filters
      // on through aggr_id_s.
      AggregatorJobConfig aggregatorJobConfig = new AggregatorJobConfig(aggregation.getId(),
          builder.build(), collectionName,
          null, null, null, true, null);

      clientComponent.executeWithRetries(SparkClientResource.class, c -> c.createConfiguration(aggregatorJobConfig));
    }

    // Linked into every group even when the aggregation pre-existed; deleteGroup later leaves
    // these aggregation jobs in place.
    for(FusionResource groupResource: groupResources) {
      linkManager.addLinkIfNotExists(groupResource, aggregation, LinkType.HasPart);
    }
  }

  /**
   * Wraps a name in backticks and doubles any backtick inside it. Example: a`b gives `a``b`.
   */
  private static String quoteIdentifier(String name) {
    return "`" + name.replace("`", "``") + "`";
  }

  /**
   * Returns true only when the configuration was fetched. A 404 is silent; any other error is
   * logged and the method returns false.
   */
  private boolean aggregationExists(FusionResource aggregation) throws RESTError {
    SparkJobConfig jobConfig = null;
    try {
       jobConfig =
          clientComponent.getWithRetries(SparkClientResource.class, c -> c.getConfiguration(aggregation.getId()));
    } catch (RESTError restError) {
      if (restError.getHttpStatus() == 404) {
        // ignore
      } else {
        LOG.error("Failed to check if default signal aggregation job '"+aggregation.getId()+"' exists due to: "+restError);
      }
    }
    return jobConfig != null;
  }

  /**
   * Creates a RECOMMENDATIONS-type collection, optionally tied to the data collection. An
   * already-existing collection counts as success, and the group link is added whenever a group is
   * given.
   */
  private void createRecommenderCollection(String collectionName, String relatedCollectionName, MapConfiguration featureParamConfig, String prefix, FusionResource groupResource) throws RESTError {

    Collection c = new Collection(collectionName);
    if (relatedCollectionName != null)
      c.setRelatedCollectionId(relatedCollectionName);
    // The type is set on the model before creation; a collection that already exists is not
    // updated with it.
    c.type = Collection.CollectionType.RECOMMENDATIONS;

    Optional<CollectionClientResource> maybeCollectionClientResource = clientComponent.getResourceClient(CollectionClientResource.class);
    if (maybeCollectionClientResource.isPresent()) {
      try {
        CollectionClientResource collectionClientResource = maybeCollectionClientResource.get();
        collectionClientResource.createCollection(c, false);
      } catch (RESTError e) {
        // Both already-exists codes are tolerated, which makes repeated enabling work; any other
        // error stops the enable flow.
        if (e.isAnyOf(CollectionErrors.Exists, Errors.ResourceAlreadyExists)) {
          LOG.info("Solr collection {} already exists", c);
        } else {
          throw e;
        }
      }
      // Only the model collection is created with a null group, and its link is added by the
      // caller instead.
      if (groupResource != null)
        linkManager.addLinkIfNotExists(groupResource, FusionResource.collection(collectionName), LinkType.HasPart);
    } else {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General,
          String.format("CollectionClientResource not available while establishing collection %s for %s", c,
                        relatedCollectionName));
    }
  }

  /**
   * Field readers with defaults: user_id_s, doc_id_s, weight_d and query_s. createAggregation
   * special-cases the first two defaults.
   */
  private String getUserIdField(MapConfiguration featureParamConfig) {
    return featureParamConfig.getString("userIdField", "user_id_s");
  }

  private String getItemIdField(MapConfiguration featureParamConfig) {
    return featureParamConfig.getString("itemIdField", "doc_id_s");
  }

  private String getWeightField(MapConfiguration featureParamConfig) {
    return featureParamConfig.getString("weightField", "weight_d");
  }

  private String getQueryField(MapConfiguration featureParamConfig) {
    return featureParamConfig.getString("queryField", "query_s");
  }

  /**
   * Asks the licence manager for the "fusion.ai" capability. Both the enable callback and Spark
   * job creation call it and fail with 403 when it is false.
   */
  private final boolean isLicensed() {
    return licenseManager.isCapable("fusion.ai");
  }
}
