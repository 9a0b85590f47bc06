/*
 * Exposes a REST service under /aggregator that stores aggregation definitions, checks them
 * against a schema generated from AggregationType, and runs aggregation jobs on Spark through
 * SparkJobManager. Both job-launch endpoints build a JSON job config, either from an inline body
 * or from a stored definition, and pass it to execInSpark. execInSpark adds query parameters,
 * times, row count, input collection, an optional catch-up range and a cursor-mark flag, records
 * the job id in jobStoreHelper, and submits it under the key "collection:id". The list and stop
 * endpoints find jobs by that same key prefix. The per-collection cursor-mark map kept in
 * sparkJobManager and the static defaultRange, which the constructor overwrites from
 * configuration, are shared state. deleteJobOutput removes a job's output documents by sending a
 * delete-by-query through the index pipeline client.
 */
package com.ixsadex.apollo.resources;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.client.resources.SignalAggregatorClientResource;
import com.ixsadex.apollo.common.JobList;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.Version;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.History;
import com.ixsadex.apollo.common.models.HistoryEvent;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.util.UUIDUtils;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationResult;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.rest.Stateful;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.service.aggregation.AggregationStore;
import com.ixsadex.apollo.service.aggregation.AggregatorErrors;
import com.ixsadex.apollo.service.aggregation.AggregatorJobConfig;
import com.ixsadex.apollo.service.stateful.JobStoreHelper;
import com.ixsadex.apollo.service.stateful.StatefulJobStoreFactory;
import com.ixsadex.apollo.service.stateful.StatefulResource;
import com.ixsadex.apollo.solr.client.InfoAPI;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.apollo.spark.SparkJobStatus;
import com.ixsadex.spark.client.SparkClient;
import com.ixsadex.spark.client.SparkClientComposite;
import com.ixsadex.spark.job.SparkJobManager;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.inject.Provider;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.util.DateUtil;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;
import org.glassfish.jersey.server.ExtendedUriInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

@ServiceName("aggregator") @Path("/aggregator")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class SignalAggregatorResource extends AbstractResource implements SignalAggregatorClientResource, StatefulResource {

  private static final Logger LOG = LoggerFactory.getLogger(SignalAggregatorResource.class);
  /**
   * Versioned service name used as the history key when getCatchupTimeRange looks up earlier runs.
   */
  private static final String versionedServiceName = Version.getServiceNameWithVersion("aggregator");

  /**
   * Records job ids when execInSpark submits them and deletes them all when the Spark driver is
   * stopped.
   */
  private JobStoreHelper jobStoreHelper;

  /**
   * Solr range over the last 30 days, with the start rounded down to the day and the upper bound
   * exclusive. It is static and mutable: each constructor may replace it from the "range" setting,
   * which changes it for every instance and for normalizeAggregationType.
   */
  private static String defaultRange = "[NOW-30DAYS/DAY TO NOW}";
  /**
   * Grouping fields that retrieveFields hands out when a definition gives none.
   */
  private static final List<String> defaultFields = new ArrayList<String>(Arrays.asList("doc_id_s", "query_s", "filters_s"));
  /**
   * Row count used when the "rows" query parameter is absent or not an integer.
   */
  private static final int DEFAULT_ROWS = 10000;

  private ConfigurationComponent config;
  private final ObjectMapper mapper;
  private AggregationStore store;
  private final SearchClusterComponent searchClusterComponent;
  private final SparkClient sparkClient;
  private final ServiceInstanceFactory serviceFactory;
  private final ClientComponent clientComponent;
  private final HistoryStore history;
  private final SparkJobManager sparkJobManager;
  private final SchemaValidator schemaValidator;
  private static Pattern ALLOWED_METADATA_KEY_PATTERN = Pattern.compile("[_A-Za-z][-_.A-Za-z0-9]*");

  /**
   * Request-scoped objects injected by the container and returned by the getters at the end of the
   * class.
   */
  @Context
  private ExtendedUriInfo uriInfo;
  @Context private ServletContext servletContext;
  @Context private Provider<ContainerRequestContext> containerRequest;
  @Context private Provider<HttpServletResponse> containerResponse;


  @Inject
  public SignalAggregatorResource(
      ConfigurationComponent config,
      HistoryStore history,
      SearchClusterComponent searchClusterComponent,
      ClientComponent clientComponent,
      AggregationStore store,
      ServiceInstanceFactory serviceFactory,
      ObjectMapper mapper,
      SparkClientComposite sparkClient,
      SparkJobManager sparkJobManager,
      StatefulJobStoreFactory jobStoreFactory) throws Exception {

    super(serviceFactory);

    this.mapper = mapper;
    this.config = config;
    this.store = store;
    this.searchClusterComponent = searchClusterComponent;
    this.clientComponent = clientComponent;

    this.sparkClient = sparkClient;

    // When config.getString yields null, the null check keeps the current static default instead
    // of clearing it.
    final String range = config.getString("range", defaultRange);
    if (range != null) {
      defaultRange = range;
    }

    this.serviceFactory = serviceFactory;
    this.history = history;

    this.sparkJobManager = sparkJobManager;
    this.schemaValidator = new SchemaValidator(mapper);
    // The "aggregator" group name here matches the service name, so that jobs stored by this
    // helper belong to this service.
    this.jobStoreHelper = new JobStoreHelper("aggregator", SignalAggregatorResource.class, serviceFactory, jobStoreFactory);
  }

  // check if we should use cursorMarks for paginating processing of this collection
  private synchronized void checkCursorMark(String collection) {
    // Every call with a non-null collection leaves an entry in the shared useCursorMarks map. The
    // entry is true only when the Solr version check passes. A missing cluster, a missing client
    // or any exception falls through to the warning and false at the end. Because the method is
    // synchronized on this resource, concurrent submissions for one collection do not interleave
    // their writes.
    if (collection == null) return;
    SearchCluster sc = searchClusterComponent.getSearchCluster(collection);
    if (sc != null) {
      SolrClient cli = searchClusterComponent.getSolrClientForSearchCluster(sc.getId());
      if (cli != null) {
        final InfoAPI api = cli.getInfoAPI();
        try {
          InfoAPI.SystemInfo info = api.getSystemInfo();
          // Decides the paging mode from the reported spec version compared with 4.7.0. The early
          // returns skip the fallback code below.
          if (info.version.isSolrVersionAtLeast(4, 7, 0)) {
            LOG.info("Solr version " + info.version.solrSpecVersion + ", using cursorMark for paging.");
            sparkJobManager.getUseCursorMarks().put(collection, true);
            return;
          } else {
            sparkJobManager.getUseCursorMarks().put(collection, false);
            LOG.warn("Solr version " + info.version.solrSpecVersion + " doesn't support cursorMark, falling back to pre-4.7 algorithm.");
            return;
          }
        } catch (Exception e) {
          // The exception is only logged, and control falls through to the pre-4.7 fallback.
          LOG.warn("Error retrieving Solr SystemInfo.", e);
        }
      }
    }
    LOG.warn("Unable to obtain Solr SystemInfo, falling back to pre-4.7 algorithm.");
    sparkJobManager.getUseCursorMarks().put(collection, false);
  }

  private static List<String> retrieveTypes(List<String> types) {
    // An empty list, not null, means the definition puts no limit on signal types.
    if (types == null || types.isEmpty()) {
      // default to any type
      return Collections.emptyList();
    }
    return types;
  }

  private static List<String> retrieveFields(List<String> fields) {
    // The shared defaultFields list is returned, not a copy.
    if (fields == null || fields.isEmpty()) {
      return defaultFields;
    } else {
      return fields;
    }
  }

  @GET
  @Stateful(collectAll=true)
  @Timed
  public Map<String,Map<String,Map<String,Object>>> getWorkerStatus() throws RESTError {
    // The outer map is keyed by this service instance's URI and the inner map by job key.
    // statusToMap converts each job status.
    final Map<String,Map<String,Map<String,Object>>> resp = new HashMap<>();
    final Map<String,Map<String,Object>> statuses = new HashMap<>();
    for (Map.Entry<String,SparkJobStatus> e : sparkJobManager.getJobStatuses().entries()) {
      statuses.put(e.getKey(), sparkJobManager.statusToMap(e.getValue()));
    }
    resp.put(serviceFactory.getUri(SignalAggregatorResource.class), statuses);
    return resp;
  }

  protected Map<String, Object> addAdditionalProperties() {
    final Map<String,Object> workers = new HashMap<>();
    return Collections.singletonMap("active_workers", workers);
  }

  @DELETE @Path("jobs") @Stateful(collectAll=true) @Timed
  public void stopAllJobs() throws RESTError {
    // Only jobs in the "aggregation" group are stopped.
    sparkJobManager.stopAllJobs("aggregation");
  }

  @GET @Path("jobs") @Stateful(collectAll=true) @Timed
  public JobList listAllJobs() throws RESTError, URISyntaxException {
    final JobList result = new JobList();
    // Each entry gives the group, the "collection:id" key, the Spark job id and whether the job
    // has reached a terminal state.
    for (Map.Entry<String, SparkJobStatus> e : sparkJobManager.getJobStatuses("aggregation").entries()) {
      SparkJobStatus aStatus = e.getValue();
      result.addJob("aggregation", e.getKey(), aStatus.getJobId(), aStatus.isTerminalState());
    }
    return result;
  }

  @GET @Path("jobs/{collection}") @Stateful(collectAll=true) @Timed
  public List<String> listJobs(@PathParam("collection") String collection) throws RESTError {
    final List<String> res = new ArrayList<>();
    // Keys have the form "collection:id" as built by getKey. The trailing colon stops collection
    // "logs" from matching "logs2:a1". For "sales:aggr_1" this returns "aggr_1".
    final String keyPrefix = collection + ":";
    for (Map.Entry<String,SparkJobStatus> e : sparkJobManager.getJobStatuses("aggregation").entries()) {
      if (e.getKey().startsWith(keyPrefix)) {
        res.add(e.getKey().substring(keyPrefix.length()));
      }
    }
    return res;
  }

  @DELETE @Path("jobs/{collection}") @Stateful(collectAll=true) @Timed
  public void stopJobsForCollection(@PathParam("collection") String collection) throws RESTError {
    // Uses the same prefix rule as listJobs, so only jobs of exactly this collection are stopped.
    final String keyPrefix = collection + ":";
    sparkJobManager.stopAllJobsWithPrefix("aggregation", keyPrefix);
  }

  @POST @Path("jobs/{collection}") @Timed
  public SparkJobStatus execUndefinedAggregation(
          @PathParam("collection") String collectionId,
          @QueryParam("time") String p_time,
          @QueryParam("rows") String p_rows,
          @QueryParam("sync") String p_sync,
          ObjectNode aggregationTypeJSON,
          @Context UriInfo uriInfo) throws RESTError {

    // Always overwrites any id in the body with a fresh random one, before the type check runs.
    aggregationTypeJSON.put("id", "aggr_" + UUIDUtils.shortRandomId());

    // The check passes when "type" is absent or equal to "aggregation". Any other value gives 400.
    if (!isAggregationType(aggregationTypeJSON)) {
        throw new RESTError(Response.Status.BAD_REQUEST, Errors.JsonParse,
            "Could not parse input data as aggregation definition - wrong 'type' field: " + aggregationTypeJSON.toString());
    }

    try {
      // Round-trips the body through a Map into AggregatorJobConfig. On IOException the error is
      // only logged, and the original body, with its generated id, is passed on unchanged.
      Map aggregationType = mapper.readValue(aggregationTypeJSON, Map.class);
      AggregatorJobConfig jobConfig = AggregatorJobConfig.fromAggregationType(aggregationType);
      // From here on the job config's JSON form replaces the request body.
      aggregationTypeJSON = (ObjectNode) mapper.valueToTree(jobConfig);
    } catch (IOException e) {
      LOG.error("Error converting input arguments to an AggregateType. Value was: '" + aggregationTypeJSON + "'", e);
    }

    return execInSpark(aggregationTypeJSON, collectionId, p_time, p_rows, p_sync, uriInfo);
  }

  private boolean isAggregationType(ObjectNode configuration) {
      // Example: {} gives true, {"type":"aggregation"} gives true, {"type":"query"} gives false.
      return !configuration.has("type") || "aggregation".equals(configuration.get("type").asText());
  }

  @POST @Path("jobs/{collection}/{id}") @Stateful(param="id") @Timed
  public SparkJobStatus execDefinedAggregation(
          @PathParam("collection") String collectionId,
          @PathParam("id") String id,
          @QueryParam("time") String p_time,
          @QueryParam("rows") String p_rows,
          @QueryParam("sync") String p_sync,
          @Context UriInfo uriInfo) throws RESTError {

    // An absent item leads to the 404 in the else branch.
    ItemReadStore.ItemAndVersion<AggregationType> a = store.getItem(id);
    if (a.isPresent()) {
      LOG.info("Executing aggregation: " + a.get().toString());
      // Tags the logs written during submission with the aggregation id. The finally block removes
      // the tag so later work on this pooled thread does not carry it.
      MDC.put("aggregationId", a.get().id);
      try {
        ObjectNode aggregationTypeJSON  = mapper.valueToTree(
            new AggregatorJobConfig(a.get(), collectionId, getInitialRows(p_rows), null, null));
        final SparkJobStatus status = execInSpark(aggregationTypeJSON, collectionId, p_time, p_rows, p_sync, uriInfo);
        return status;
      } finally {
        MDC.remove("aggregationId");
      }
    } else {
      throw new RESTError(Response.Status.NOT_FOUND, AggregatorErrors.InvalidParameters, "aggregation id=" + id + " not found");
    }
  }


  private SparkJobStatus execInSpark(ObjectNode config, String collectionId, String p_time, String p_rows, String p_sync, UriInfo uriInfo) throws RESTError {

    // Query parameters are copied first, so the fields put below win over same-named parameters.
    // For example, ?rows=500 is first stored as the string "500" and then replaced by the integer
    // 500.
    addQueryParameters(config, uriInfo);

    // Submission wall-clock time. referenceTime equals this unless the "time" parameter parses.
    long aggregationTime = System.currentTimeMillis();
    long referenceTime = retrieveReferenceTime(p_time, aggregationTime);

    boolean sync = getBoolean(p_sync);

    final int initialRows = getInitialRows(p_rows);
    config.put("rows", initialRows);
    config.put("inputCollection", collectionId);
    config.put("referenceTime", referenceTime);
    config.put("aggregationTime", aggregationTime);

    String id = null;
    if (config.has("id")) {
       id = config.get("id").asText();
    }
    // The definition's id takes precedence over the top-level id. That id becomes part of the job
    // key and the history key.
    final JsonNode definition = config.get("definition");
    if (definition != null && definition.has("id")) {
      id = definition.get("id").asText();
    }

    // Catch-up applies only when definition.sourceCatchup is true. It then restricts the source to
    // the period since the last finished run, when history has one.
    if (definition != null && definition.has("sourceCatchup") && definition.get("sourceCatchup").asBoolean()) {
      String catchupRange = getCatchupTimeRange(collectionId, definition.get("id").getTextValue());
      if (catchupRange != null) {
        config.put("catchupRange", catchupRange);
      }
    }

    // A null collection or "-" skips the Solr probe, so "useCursorMark" is left unset.
    if (collectionId != null && !collectionId.equals("-")) {
      checkCursorMark(collectionId);
      // Reads back the value that checkCursorMark has just written for this collection.
      config.put("useCursorMark", sparkJobManager.getUseCursorMarks().get(collectionId));
    }

    // The id is recorded with the job store before the job is handed to Spark.
    jobStoreHelper.addJob(id);
    return sparkJobManager.submitJob(sparkClient, config, getKey(collectionId, id), sync);
  }

  private boolean getBoolean(String p_sync) {
    boolean sync = false;
    // Only "true" in any letter case gives true. "1", "yes" or a missing value give false.
    if (p_sync != null && p_sync.equalsIgnoreCase("true")) {
      sync = true;
    }
    return sync;
  }

  private long retrieveReferenceTime(String p_time, long aggregationTime) {
    long now = aggregationTime;
    if (p_time != null) {
      try {
        // Parsed with Solr's DateUtil. An unparsable value is logged, and the submission time is
        // kept.
        Date d = DateUtil.parseDate(p_time);
        now = d.getTime();
      } catch (Exception e) {
        LOG.warn("Invalid 'time' parameter, using NOW", e);
      }
    }
    return now;
  }

  private void addQueryParameters(ObjectNode config, UriInfo uriInfo) {
    for (Map.Entry<String, List<String>> entry : uriInfo.getQueryParameters().entrySet()) {
      // Parameters with no values are skipped. A single value is stored as a string and several
      // values as a JSON array, for example foo=a&foo=b becomes ["a","b"].
      if (entry.getValue() != null && !entry.getValue().isEmpty()) {

        if (entry.getValue().size() == 1) {
          config.put(entry.getKey(), entry.getValue().get(0));
        } else {
          ArrayNode arrayNode = config.arrayNode();
          for (String v : entry.getValue()) {
            arrayNode.add(v);
          }
          config.put(entry.getKey(), arrayNode);
        }

      }
    }
  }

  private int getInitialRows(String p_rows) {
    int initialRows = DEFAULT_ROWS;
    if (p_rows != null) {
      try {
        // Any integer is accepted as-is, including zero or negatives. Non-numeric text falls back
        // to 10000.
        initialRows = Integer.parseInt(p_rows);
      } catch (Exception e) {
        LOG.warn("Invalid 'rows' parameter, using 10000", e);
      }
    }
    return initialRows;
  }

  public static void normalizeAggregationType(AggregationType aggregationType) {

    aggregationType.signalTypes = retrieveTypes(aggregationType.signalTypes);

    if (aggregationType.timeRange == null) {
      // Takes the static defaultRange as it is at call time, which depends on the range setting of
      // the most recently constructed resource.
      aggregationType.timeRange = defaultRange;
    }

    if (aggregationType.selectQuery == null) {
      aggregationType.selectQuery = "*:*";
    }

    aggregationType.groupingFields = retrieveFields(aggregationType.groupingFields);

    if (aggregationType.id == null) {
      aggregationType.id = "aggr_norm_" + UUIDUtils.shortRandomId();
    }

    if (aggregationType.aggregator == null) {
      aggregationType.aggregator = "click";
    }

  }


  private String getCatchupTimeRange(String collectionName, String id) throws RESTError {
    // check history
    History h = history.getItemHistory(versionedServiceName, getKey(collectionName, id));
    if (h != null && h.size() > 0) {
      // check last event result
      final List<HistoryEvent> events = h.getEvents();
      // Only the most recent event counts. An older finished run does not trigger catch-up if the
      // last one failed.
      HistoryEvent he = events.get(events.size() - 1);
      if (he.details != null) {
        String state = (String) he.details.get("state");
        if ("finished".equals(state)) {
          String time = (String) he.details.get("NOW_date");
          if (time != null) {
            // For a recorded NOW_date T this gives "[T TO NOW]", with an inclusive upper bound,
            // unlike the exclusive default range.
            return "[" + time + " TO NOW]";
          } else {
            LOG.debug("Not catching up - details don't have the last time: " + he);
          }
        } else {
          LOG.debug("Not catching up - last state was " + state);
        }
      } else {
        LOG.debug("Not catching up - no event details: " + he);
      }
    } else {
      LOG.debug("Not catching up - no history");
    }
    return null;
  }

  @GET
  @Path("jobs/{collection}/{id}") @Stateful(param="id") @Timed
  public SparkJobStatus getJobStatus(@PathParam("collection") String collectionId, @PathParam("id") String id) throws RESTError {
    return sparkJobManager.getSparkJobStatus(getKey(collectionId, id));
  }

  public String getKey(String collectionId, String id) {
    // Example: ("sales", "a1") gives "sales:a1", and a null collection gives just "a1".
    if (collectionId != null) {
      return collectionId + ":" + id;
    } else {
      return id;
    }
  }

  @DELETE @Path("jobs/{collection}/{id}") @Stateful(param="id") @Timed
  public void stopJob(@PathParam("collection") String collectionId, @PathParam("id") String id) throws RESTError {
    // A failed cancel is only logged. The request still succeeds.
    boolean status = sparkJobManager.stopJob(getKey(collectionId, id));
    if (!status) {
      LOG.warn("Failed to cancel aggregation job '" + id + "'");
    }
  }


  @DELETE @Path("spark/driver") @Stateful(collectAll=true)
  public void stopSparkDriver() throws RESTError {
    LOG.info("Shutting down Spark driver");
    try {
      // If close throws, deleteAllJobs is skipped and the caller gets a 500.
      sparkClient.close();
      jobStoreHelper.deleteAllJobs();
    } catch (IOException e) {
      LOG.error("Error while shutting down Spark driver: ", e);
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR,
          Errors.Unknown,
          "Error while shutting down Spark Driver: " + e.getMessage());
    }
  }
  
  @POST @Path("aggregations") @Timed
  public void postAggregation(AggregationType a) throws RESTError {
    // The schema is generated from the AggregationType class on every call. A null schema skips
    // validation, and validation errors are returned as a RESTValidationError.
    final ObjectType schema = aggregationsSchema();
    if (schema != null) {
      final ValidationResult validation = schemaValidator.validate(a, schema);
      if (!validation.isValid()) {
        throw new RESTValidationError(validation.getErrors());
      } else {
        postAggregationsInternal(a);
      }
    } else {
      postAggregationsInternal(a);
    }
  }

  private void postAggregationsInternal(AggregationType a) {
    // A definition without an id gets a random "aggr_" id before it is stored.
    if (a.id == null) {
      a.id = "aggr_" + UUIDUtils.shortRandomId();
    }
    store.putItem(a.id, a);
  }
  
  @GET @Path("aggregations") @Timed
  public List<String> listAggregations() throws RESTError {
    return store.listItems();
  }
  
  @GET @Path("aggregations/{id}") @Timed
  public AggregationType getAggregation(@PathParam("id") String id) throws RESTError {
    ItemReadStore.ItemAndVersion<AggregationType> a = store.getItem(id);
    if (a.isPresent()) {
      return a.get();
    } else {
      throw new RESTError(Response.Status.NOT_FOUND, AggregatorErrors.InvalidParameters, "aggregation jobId=" + id + " not found");
    }    
  }
  
  @DELETE @Path("aggregations/{id}") @Timed
  public void deleteAggregation(@PathParam("id") String id) throws RESTError {
    store.deleteItem(id);
  }
  
  @PUT @Path("aggregations/{id}") @Timed
  public void updateAggregation(@PathParam("id") String id, AggregationType a) throws RESTError {
    final ObjectType schema = aggregationsSchema();
    if (schema != null) {
      final ValidationResult validation = schemaValidator.validate(a, schema);
      if (!validation.isValid()) {
        throw new RESTValidationError(validation.getErrors());
      } else {
        updateAggregationInternal(id, a);
      }
    } else {
      updateAggregationInternal(id, a);
    }
  }

  private void updateAggregationInternal(String id, AggregationType a) {
    // The path id overwrites any id in the body, so the store key and the stored id always agree.
    a.id = id;
    store.putItem(id, a);
  }

  @GET @Path("aggregations/schema")
  public ObjectType aggregationsSchema() throws RESTError {
    return SchemaGenerator.processObject(AggregationType.class);
  }

  @DELETE @Path("jobs/{collection}/{id}/output")
  public void deleteJobOutput(@PathParam("collection") String collectionId,
                           @PathParam("id") String id, @QueryParam("jobId") String jobId) throws RESTError {
    AggregationType a = null;
    String pipeline = null;
    String outputCollection = null;
    // A missing aggregation is tolerated. The default pipeline and the signal-aggregation
    // collection for the input collection are used instead of the definition's output settings.
    try {
      a = getAggregation(id);
      pipeline = a.outputPipeline;
      outputCollection = a.outputCollection;
    } catch (RESTError re) {
      LOG.warn("Could not find aggregation id=" + id + ", using default pipeline " + "_aggregation_default");
    }
    if (pipeline == null) {
      pipeline = "_aggregation_default";
    }
    if (outputCollection == null) {
      outputCollection = config.getSolrSignalAggrCollection(collectionId);
    }
    PipelineDocument d = null;
    if (jobId != null) {
      // Both values are escaped for Lucene syntax, so an id such as "a:b" is matched literally.
      // With a jobId only that run's documents are deleted. Without one, every document carrying
      // this aggregation id is deleted.
      String query = "{!lucene}aggr_id_s:" + ClientUtils.escapeQueryChars(id) + " AND " + "aggr_job_id_s" + ":" + ClientUtils.escapeQueryChars(jobId);
      d = PipelineDocument.newDeleteByQuery(query, true);
    } else {
      d = PipelineDocument.newDeleteByQuery("{!lucene}aggr_id_s:" + ClientUtils.escapeQueryChars(id), true);
    }
    Optional<? extends IndexPipelineClientResource> pipelineClient = clientComponent.getResourceClient(IndexPipelineClientResource.class);
    if (pipelineClient.isPresent()) {
      try {
        // Sends the single delete-by-query document through the pipeline. Any RESTError or
        // IOException is rethrown as a 500 SolrError.
        pipelineClient.get().indexPipelineDocument(pipeline, outputCollection, false, false, false, null, null, null, Collections.singletonList(d), RequestParams.emptyParams());
      } catch (RESTError | IOException e) {
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, AggregatorErrors.SolrError, e);
      }
    } else {
      // Without an index pipeline client no output can be deleted, so the request fails with a
      // 500.
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, AggregatorErrors.Unknown, new IllegalStateException("Index pipelines client resource is not available"));
    }
  }

  @Override public ExtendedUriInfo getUriInfo() {
    return uriInfo;
  }

  @Override public ServletContext getServletContext() {
    return servletContext;
  }

  /**
   * The request and response come from providers, so each call returns the objects of the current
   * request.
   */
  @Override public ContainerRequestContext getRequest() {
    return containerRequest.get();
  }

  @Override public HttpServletResponse getResponse() {
    return containerResponse.get();
  }

}
