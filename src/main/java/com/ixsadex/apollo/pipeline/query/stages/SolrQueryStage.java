/*
 * Runs a pipeline query against a collection's Solr partitions and attaches the result to the
 * pipeline message. process times the call to processMessage. processMessage checks the collection
 * and request handler taken from the context, tags the request with pipeline markers, keeps and
 * authorizes or else strips the federated collection and shards parameters, picks the partitions
 * to query, sends the request and wraps the raw body in a response model. It then copies the
 * response headers, adds experiment and query id headers, and may log a search event before
 * returning the message with the new response.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.base.Optional;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.component.solr.SearchLogger;
import com.ixsadex.apollo.component.solr.SolrAuthorizationComponent;
import com.ixsadex.apollo.partitioning.DocumentAssignmentStrategy;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.config.SolrQueryStageConfig;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.solr.client.SearchAPI;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.apollo.solr.query.SolrQueryHelper;
import com.ixsadex.apollo.solr.response.AbstractResponse;
import com.ixsadex.apollo.solr.response.AbstractResponseFactory;

import java.nio.charset.Charset;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoDiscover(type = "solr-query")
public class SolrQueryStage extends QueryStage<SolrQueryStageConfig> {

  private static Logger LOG = LoggerFactory.getLogger(SolrQueryStage.class);
  public static final String FUSION_QUERY_ID = "fusionQueryId";


  private final CollectionComponent collectionComponent;
  private final SearchLogger searchLogger;
  private final SearchClusterComponent searchClusterComponent;
  private final SolrAuthorizationComponent solrAuthzComponent;
  private final ConfigurationComponent configurationComponent;
  private final Timer timer;
  private final boolean echoIdInResponseBody = false;

  @Inject
  public SolrQueryStage(@Assisted StageAssistFactoryParams params,
                        SearchClusterComponent searchClusterComponent,
                        CollectionComponent collectionComponent,
                        SolrAuthorizationComponent solrAuthzComponent,
                        SearchLogger searchLogger,
                        ConfigurationComponent configurationComponent,
                        MetricRegistry metricRegistry) {
    super(params);
    this.collectionComponent = collectionComponent;
    this.searchLogger = searchLogger;
    this.searchClusterComponent = searchClusterComponent;
    this.solrAuthzComponent = solrAuthzComponent;
    this.configurationComponent = configurationComponent;
    // The metric name is built from the runtime class, so a subclass reports under its own timer
    // name.
    timer = metricRegistry.timer(MetricRegistry.name(getClass().getName(), "timer"));
  }

  @Override
  public QueryRequestAndResponse process(QueryRequestAndResponse message, Context context) throws Exception {
    // try-with-resources stops the timer whether processMessage returns or throws, so failed
    // queries are timed as well.
    try (Timer.Context timerContext = timer.time()) {
      return processMessage(message, context);
    }
  }

  private QueryRequestAndResponse processMessage(QueryRequestAndResponse message, Context context) throws Exception {
    String collectionId = context.getProperty("collection", String.class);
    String requestHandler = context.getProperty("requestHandler", String.class);
    String httpMethod = getConfiguration().getHttpMethod();
    // The job id serves as the query id: it is sent to Solr as fusionQueryId, echoed as a response
    // header and passed to the search log.
    String queryId = context.getString("jobId");
    List<String> allowedRequestHandlers = getConfiguration().getAllowedRequestHandlers();

    if (collectionId == null)
      throw new IllegalStateException("Missing required 'collection' property");

    if (requestHandler == null)
      throw new IllegalStateException("Missing required 'requestHandler' property");

    // With a non-empty configured list, only listed handlers pass; with no list, only "select"
    // passes. For example, list ["select","browse"] with handler "suggest" throws, and no list
    // with handler "browse" throws.
    if(allowedRequestHandlers != null && !allowedRequestHandlers.isEmpty()){
      if (!allowedRequestHandlers.contains(requestHandler))
        throw new IllegalStateException("Request Handler '" + requestHandler + "' not allowed. Please configure this requestHandler in the solr-query stage");
    } else if(!requestHandler.equals("select")) {
      throw new IllegalStateException("Request handler '" + requestHandler + "' not allowed. No custom request handlers are configured in the solr-query stage.");
    }
    
    // q is read here and becomes the main query of the SearchRequest; the full parameter set is
    // still copied in later.
    String q = message.request.getFirstParam("q");

    // Set parameters for fusion pipeline params to be visible
    message.request.putSingleParam("isFusionQuery", "true");
    message.request.putSingleParam("fusionQueryId", queryId);

    Optional<Collection> collectionEntry = collectionComponent.getCollection(collectionId);
    if (!collectionEntry.isPresent()) {
    }
    // Guava's Optional.get throws IllegalStateException when no collection is stored under this
    // id.
    Collection collectionObj = collectionEntry.get();

    // When federation is allowed, the client's collection and shards parameters are kept but
    // checked against the collection's search cluster with the caller's authorization context.
    // Otherwise both are removed, so only the partitions chosen below are queried.
    if (getConfiguration().isFederatedSearchAllowed()) {
      solrAuthzComponent.checkSolrCollectionAndShardsParams(
        collectionObj.searchClusterId,
        message.request.getFirstParam("collection"),
        message.request.getFirstParam("shards"),
        context.getProperty("authorizationContext", AuthorizationContext.class)
      );
    } else {
      message.request.removeParam("collection");
      message.request.removeParam("shards");
    }

    String solrCollectionName = collectionObj.solrParams.name;

    DocumentAssignmentStrategy das = searchClusterComponent.getDocumentAssignmentStrategy(collectionId);
    // The partition list must hold at least one entry, because the single-partition branch reads
    // index 0. Two or more partitions, e.g. ["p1","p2"], go to Solr as collection=p1,p2. A single
    // partition that differs from the Solr collection name replaces it as the request target.
    List<String> partitions = das.getPartitionsForQuery(message.request.getParams());
    if (partitions.size() > 1) {
      String partitionsCSL = StringUtils.join(partitions, ',');
      message.request.putSingleParam("collection", partitionsCSL);
      LOG.debug("Selected partitions {} for query to {}", partitionsCSL, collectionId);
    } else {
      String partition = partitions.get(0);
      if (!partition.equals(solrCollectionName)) {
        solrCollectionName = partition;
        LOG.debug("Selected partition {} for query to {}", partition, collectionId);
      }
    }

    // The client is chosen by the pipeline collection id, not by the partition name picked above.
    SolrClient solrClient = searchClusterComponent.getSolrClientForCollection(collectionObj.id);

    SearchAPI.SearchRequest searchRequest =
      new SearchAPI.SearchRequest(solrCollectionName, q, requestHandler);
    // The request parameters are copied after the edits above, so the marker parameters and any
    // partition list reach Solr.
    searchRequest.additionalParams.putAll(message.request.getParams());

    RequestParams contextParams = context.getProperty("solrParams", RequestParams.class);
    // Parameters placed in the context under solrParams are applied after the request's own
    // parameters.
    if (contextParams != null) {
      searchRequest.additionalParams.putAll(contextParams);
    }

    LOG.debug("Doing search request for collection={}", collectionObj);
    long t0 = System.currentTimeMillis();
    Response clientResponse = SolrQueryHelper.sendRequest(solrClient, searchRequest, null, httpMethod);
    Optional<MediaType> respMediaType = Optional.absent();
    // The Content-Type is parsed only when the header exists. Without it, both the media type and
    // the charset stay absent.
    if (clientResponse.getHeaders().containsKey(HttpHeaders.CONTENT_TYPE)) {
      respMediaType = Optional.of(MediaType.valueOf(clientResponse.getHeaders().getFirst(HttpHeaders.CONTENT_TYPE).toString()));
    }
    String resp = clientResponse.readEntity(String.class).trim();

    // A startTime of -1 means no start was recorded, so total time covers only this stage's send
    // and body read. For example, startTime 1000 and now 1250 give 250 ms for the whole request.
    if (message.startTime != -1L) {
      message.totalTime = System.currentTimeMillis() - message.startTime;
    } else {
      message.totalTime = System.currentTimeMillis() - t0;
    }

    Optional<Charset> charset = Optional.absent();
    // Extracting charset from media type
    if (respMediaType.isPresent() && respMediaType.get().getParameters().containsKey("charset"))
      charset = Optional.of(Charset.forName(respMediaType.get().getParameters().get("charset")));
    MultivaluedMap<String, String> headers = new MultivaluedHashMap<>();
    headers.putAll(clientResponse.getStringHeaders());
    // Content-Type is left out of the copied headers. The media type goes to the response model
    // instead.
    headers.remove(HttpHeaders.CONTENT_TYPE);

    // Wrap the raw response in a model class
    AbstractResponse response = AbstractResponseFactory.createResponse(resp, charset, respMediaType);

    // Must run before withResponse, because it adds to the same header map that is returned.
    appendExperimentId(message, queryId, response, headers);

    // Enable response signal tracking
    Optional<Feature> searchLogsFeature = collectionObj.getFeature("searchLogs");
    // A search event is logged only when three things hold: the request does not set
    // lw.skip_response_signal=1, the stage enables response signals, and the collection has an
    // enabled searchLogs feature.
    if (!"1".equals(message.request.getFirstParam("lw.skip_response_signal"))
      && getConfiguration().isResponseSignalsEnabled() && searchLogsFeature.isPresent() && searchLogsFeature.get().enabled) {
      ResponseSignalUtils.logSearchEvent(
        message.request,
        context,
        response,
        collectionId,
        queryId,
        q,
        httpMethod,
        configurationComponent.getSearchLogDocIdFieldName(collectionId),
        configurationComponent.getSearchLogDocIdLimit(collectionId),
        getConfiguration().getExcludeResponseSignalMatchRules(),
        message.totalTime,
        searchLogger
      );
    }
    return message.withResponse(headers, response, message.totalTime);
  }

  /**
   * Experiment headers are added only when both experiment and variant parameters are present and
   * non-empty. Each value becomes its own header value. The query id header is set on every call
   * and replaces any existing value.
   */
  private void appendExperimentId(QueryRequestAndResponse message, String queryId, AbstractResponse response, MultivaluedMap<String, String> headers) {
    java.util.Collection<String> experimentIds = message.request.getParam("fusionExperimentId");
    java.util.Collection<String> variantIds = message.request.getParam("fusionExperimentVariant");

    // need to check if this is a test or not
    if (experimentIds != null && !experimentIds.isEmpty() && variantIds != null && !variantIds.isEmpty()) {
      for (String experimentId : experimentIds) {
        headers.add("x-fusion-experiment-id", experimentId);
      }
      for (String variantId : variantIds) {
        headers.add("x-fusion-experiment-variant", variantId);
      }
    }
    //always echo query id
    headers.putSingle("x-fusion-query-id", queryId);
  }
}
