/*
 * Exposes index pipelines over REST: each handler copies its path, query, header and body inputs
 * into a new IndexPipelineRequestParameters and passes it to the IndexPipelineComponent, turning
 * any ComponentError into a RESTError. Four handlers share the path
 * {id}/collections/{collection}/index. JAX-RS picks one by the request Content-Type (any raw body
 * versus the two document media types) and then by the Accept header weighed against the qs
 * values, where JSON stats rate 1.0 and returned documents 0.95 or 0.9. The document-taking
 * handlers can first pass the incoming documents through ArchivingComponent, driven by a request
 * parameter that is removed before the params reach the component. The per-request
 * parserContextAdditionalInfo field goes along with every call except those made by indexMultiple.
 */
package com.ixsadex.apollo.resources;

import com.codahale.metrics.annotation.Timed;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.ixsadex.apollo.archiving.ArchivingComponent;
import com.ixsadex.apollo.client.resources.AbstractPipelineClientResource;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.MetricResponse;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.pipeline.IndexPipelineDefinition;
import com.ixsadex.apollo.pipeline.index.IndexPipelineComponent;
import com.ixsadex.apollo.pipeline.index.IndexPipelineInputDoc;
import com.ixsadex.apollo.pipeline.index.IndexPipelineRequestParameters;
import com.ixsadex.apollo.pipeline.index.IndexPipelineStatResponse;
import com.ixsadex.apollo.pipeline.index.LevelQueryUtility;
import com.ixsadex.apollo.rest.ParserContextAdditionalInfo;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName("index-pipelines")
@Path("/index-pipelines")
public class IndexPipelineResource extends AbstractPipelineResource<IndexPipelineDefinition, PipelineDocument> implements IndexPipelineClientResource {
  private static final String TIMER_NAME = "timer";

  private static final Logger LOG = LoggerFactory.getLogger(IndexPipelineResource.class);

  /**
   * Used only by the three document-taking handlers, and only when the request asks for archiving.
   */
  private final ArchivingComponent archivingComponent;

  /**
   * Shared static mapper that indexMultiple uses to turn each input document back into JSON bytes
   * for the component's stream-based index call.
   */
  private static final ObjectMapper objectMapper = ObjectMapperFactory.create();

  /**
   * Injected by JAX-RS for the current request and forwarded unchanged by the single-request
   * handlers and by reIndex; indexMultiple builds its own empty instance instead.
   */
  @Context
  private ParserContextAdditionalInfo parserContextAdditionalInfo;

  /**
   * Reports IndexPipelineClientResource, the interface this class implements, as its client
   * interface.
   */
  protected Class<? extends AbstractPipelineClientResource> getClientInterface() {
    return IndexPipelineClientResource.class;
  }

  @Inject
  public IndexPipelineResource(ConfigurationComponent configurationComponent,
                               IndexPipelineComponent indexPipelineComponent,
                               ServiceInstanceFactory serviceFactory,
                               ArchivingComponent archivingComponent)
    throws Exception {
    // The IndexPipelineComponent is handed to the base class as its pipeline component, which is
    // why getIndexPipelineComponent can downcast it later.
    super(configurationComponent, indexPipelineComponent, serviceFactory, IndexPipelineDefinition.class);
    this.archivingComponent = archivingComponent;
  }

  /**
   * Downcasts the base class's component to reach the index-specific methods; the constructor
   * supplies an IndexPipelineComponent as that component.
   */
  private IndexPipelineComponent getIndexPipelineComponent() {
    return (IndexPipelineComponent) getAbstractPipelineComponent();
  }

  @Path("{id}/metrics")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public MetricResponse getPipelineMetrics(@PathParam("id") String pipelineId,
                                           @QueryParam("pretty") Boolean pretty,
                                           @QueryParam("rateUnit") String rateUnitString,
                                           @QueryParam("durationUnit") String durationUnitString,
                                           @QueryParam("showSamples") Boolean showSamples) throws RESTError {
    try {
      return getIndexPipelineComponent().getPipelineMetrics(pipelineId, pretty, rateUnitString, durationUnitString, showSamples);
    } catch (ComponentError componentError) {
      // Wrapping the component failure lets the REST layer report it as a RESTError instead of an
      // unhandled exception.
      throw new RESTError(componentError);
    }
  }

  /**
   * Delegates the possibly null level value to LevelQueryUtility and returns the Optional it
   * builds.
   */
  protected static Optional<String> getLevelQuery(@QueryParam("level") @Nullable String level) {
    return LevelQueryUtility.getLevelQuery(level);
  }

  @POST
  @Path("{id}/collections/{collection}/index")
  @Override
  @Consumes(MediaType.WILDCARD)
  @Produces({MediaType.APPLICATION_JSON + "; qs=1.0"})
  @Timed(name = TIMER_NAME)
  public IndexPipelineStatResponse index(@PathParam("id") String pipelineId,
                                         @PathParam("collection") String collectionId,
                                         @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
                                         @QueryParam("echo") @DefaultValue("false") Boolean echo,
                                         @QueryParam("echoMaxCount") @DefaultValue("-1") Integer echoMaxCount,
                                         @QueryParam("stats") @DefaultValue("false") Boolean stats,
                                         @QueryParam("bufferDocsForSolr") @Nullable Boolean bufferDocsForSolr,
                                         @QueryParam("throwOnError") @DefaultValue("true") Boolean throwOnError,
                                         @QueryParam("eventsCollection") String eventsCollection,
                                         @QueryParam("eventsPipeline") String eventsPipeline,
                                         @QueryParam("eventTypes") String eventTypes,
                                         @QueryParam("stageId") @Deprecated String stageId,
                                         @QueryParam("parserId") @DefaultValue("_system") String parserId,
                                         @QueryParam("skipParsing") @DefaultValue("false") Boolean skipParsing,
                                         @QueryParam("autoDetectFormat") @DefaultValue("true") Boolean autoDetectFormat,
                                         @HeaderParam("Content-Type") @DefaultValue(MediaType.APPLICATION_OCTET_STREAM) String contentType,

                                         @Context RequestParams params,
                                         InputStream entityStream,
                                         @QueryParam("contentSourceName") @DefaultValue("unknown") String contentSourceName) throws RESTError, IOException {

    try {
      // Defaults come from the annotations when a parameter is absent: echoMaxCount -1, parserId
      // "_system", contentType application/octet-stream, contentSourceName "unknown", and
      // throwOnError true.
      IndexPipelineRequestParameters parameters = new IndexPipelineRequestParameters();
      parameters.setPipelineId(pipelineId);
      parameters.setCollectionId(collectionId);
      parameters.setSimulate(simulate);
      parameters.setEcho(echo);
      parameters.setEchoMaxCount(echoMaxCount);
      parameters.setStats(stats);
      parameters.setBufferDocsForSolr(bufferDocsForSolr);
      parameters.setThrowOnError(throwOnError);
      parameters.setEventsCollection(eventsCollection);
      parameters.setEventsPipeline(eventsPipeline);
      parameters.setEventTypes(eventTypes);
      parameters.setStageId(stageId);
      parameters.setParserId(parserId);
      parameters.setSkipParsing(skipParsing);
      parameters.setAutoDetectFormat(autoDetectFormat);
      parameters.setContentType(contentType);
      parameters.setParams(params);
      // The request body is not read here; the stream is handed over as is, and the component
      // consumes it while indexing.
      parameters.setEntityStream(entityStream);
      parameters.setContentSourceName(contentSourceName);
      parameters.setParserContextAdditionalInfo(parserContextAdditionalInfo);
      // Returns the component's stat response, which JAX-RS serializes as JSON.
      return getIndexPipelineComponent().index(parameters);
    } catch (ComponentError componentError) {
      throw new RESTError(componentError);
    }
  }

  /**
   * Accepts a JSON array of input documents and indexes each one as a separate component call, so
   * one request yields one stat response per element.
   */
  @POST
  @Path("{id}/collections/{collection}/indexMultiple")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces({MediaType.APPLICATION_JSON + "; qs=1.0"})
  @Timed(name = TIMER_NAME)
  public List<IndexPipelineStatResponse> indexMultiple(@PathParam("id") String pipelineId,
                                                       @PathParam("collection") String collectionId,
                                                       List<IndexPipelineInputDoc> docs) throws RESTError, IOException {
    try {
      // Responses are appended in input order, so response N belongs to input document N; an empty
      // input list gives an empty response list.
      List<IndexPipelineStatResponse> statResponses = new LinkedList<>();

      for (IndexPipelineInputDoc doc : docs) {
        InputStream inputStream;
        try {
          // The component reads a byte stream rather than objects, so each document's content is
          // serialized back to JSON and then encoded as UTF-8 bytes.
          String jsonDocuments = objectMapper.writeValueAsString(doc.getDoc());
          inputStream = new ByteArrayInputStream(jsonDocuments.getBytes(StandardCharsets.UTF_8.name()));
        } catch (IOException e) {
          // Wrapped unchecked, so a serialization failure is not caught by the ComponentError
          // handler below and leaves the method as a RuntimeException, stopping the remaining
          // documents.
          throw new RuntimeException(e);
        }

        IndexPipelineRequestParameters parameters = new IndexPipelineRequestParameters();
        parameters.setPipelineId(pipelineId);
        parameters.setCollectionId(collectionId);
        // Settings fixed for every document: no simulation or echo, stats always collected, and
        // throwOnError false, unlike the index endpoint's default of true.
        parameters.setSimulate(false);
        parameters.setEcho(false);
        // Yields -1, the same value the index endpoint gets from its @DefaultValue("-1").
        parameters.setEchoMaxCount(Integer.valueOf("-1"));
        parameters.setStats(true);
        parameters.setBufferDocsForSolr(null);
        parameters.setThrowOnError(false);
        parameters.setEventsCollection(null);
        parameters.setEventsPipeline(null);
        parameters.setEventTypes(null);
        parameters.setStageId(null);
        parameters.setParserId(null);
        // Parsing is skipped and parserId stays null; the serialized JSON is labelled with the
        // ixsadex document media type instead.
        parameters.setSkipParsing(true);
        parameters.setAutoDetectFormat(true);
        parameters.setContentType("application/vnd.ixsadex-document");
        // The only request param passed on is the document's raw id under "fusion-rda-id"; no
        // params from the incoming HTTP request are forwarded.
        parameters.setParams(RequestParams.singletonParams("fusion-rda-id", doc.getRawDocId()));
        parameters.setEntityStream(inputStream);
        // Uses the document's ID as the content source name in place of the "unknown" default the
        // single-document endpoint applies.
        parameters.setContentSourceName(doc.getDocID());
        // A new ParserContextAdditionalInfo built from an empty map stands in for the injected
        // field.
        parameters.setParserContextAdditionalInfo(new ParserContextAdditionalInfo(Collections.emptyMap()));

        // If any call throws ComponentError the loop stops and a RESTError is thrown; earlier
        // documents have already gone to the component, but their responses are not returned.
        statResponses.add(getIndexPipelineComponent().index(parameters));
      }

      return statResponses;
    } catch (ComponentError componentError) {
      throw new RESTError(componentError);
    }
  }

  /**
   * Carries no HTTP method or path annotation, so JAX-RS does not route to it; it is called as a
   * plain Java method with the same component call as index, minus simulate, echo, stats and the
   * events and stage settings.
   */
  @Timed(name = TIMER_NAME)
  public IndexPipelineStatResponse reIndex(String pipelineId,
                                         String collectionId,
                                         @Nullable Boolean bufferDocsForSolr,
                                         Boolean throwOnError,
                                         String parserId,
                                         Boolean skipParsing,
                                         Boolean autoDetectFormat,
                                         String contentType,
                                         RequestParams params,
                                         InputStream entityStream,
                                         String contentSourceName) throws RESTError, IOException {

    try {
      IndexPipelineRequestParameters parameters = new IndexPipelineRequestParameters();
      parameters.setPipelineId(pipelineId);
      parameters.setCollectionId(collectionId);
      parameters.setSimulate(false);
      parameters.setEcho(false);
      parameters.setEchoMaxCount(Integer.valueOf("-1"));
      // Stats are off here, whereas indexMultiple turns them on.
      parameters.setStats(false);
      parameters.setBufferDocsForSolr(bufferDocsForSolr);
      parameters.setThrowOnError(throwOnError);
      parameters.setEventsCollection(null);
      parameters.setEventsPipeline(null);
      parameters.setEventTypes(null);
      parameters.setStageId(null);
      parameters.setParserId(parserId);
      parameters.setSkipParsing(skipParsing);
      parameters.setAutoDetectFormat(autoDetectFormat);
      parameters.setContentType(contentType);
      parameters.setParams(params);
      parameters.setEntityStream(entityStream);
      parameters.setContentSourceName(contentSourceName);
      // Uses the injected request-scoped field, like the annotated endpoints.
      parameters.setParserContextAdditionalInfo(parserContextAdditionalInfo);
      return getIndexPipelineComponent().index(parameters);
    } catch (ComponentError componentError) {
      throw new RESTError(componentError);
    }
  }

  /**
   * Same path and wildcard Consumes as index, but produces documents at qs 0.95 (ixsadex) or 0.9
   * (Solr); it is chosen when the Accept header prefers one of those types over JSON.
   */
  @POST
  @Path("{id}/collections/{collection}/index")
  @Consumes(MediaType.WILDCARD)
  @Produces({"application/vnd.ixsadex-document; qs=0.95", "application/vnd.solr-document; qs=0.9"})
  @Timed(name = TIMER_NAME)
  public Iterable<PipelineDocument> indexNoStats(@PathParam("id") String pipelineId,
                                                 @PathParam("collection") String collectionId,
                                                 @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
                                                 @QueryParam("echo") @DefaultValue("false") Boolean echo,
                                                 @QueryParam("echoMaxCount") @DefaultValue("-1") Integer echoMaxCount,
                                                 @QueryParam("bufferDocsForSolr") @Nullable Boolean bufferDocsForSolr,
                                                 @QueryParam("throwOnError") @DefaultValue("true") Boolean throwOnError,
                                                 @QueryParam("eventsCollection") String eventsCollection,
                                                 @QueryParam("eventsPipeline") String eventsPipeline,
                                                 @QueryParam("eventTypes") String eventTypes,
                                                 @QueryParam("stageId") @Deprecated String stageId,
                                                 @QueryParam("parserId") @DefaultValue("_system") String parserId,
                                                 @QueryParam("skipParsing") @DefaultValue("false") Boolean skipParsing,
                                                 @QueryParam("autoDetectFormat") @DefaultValue("true") Boolean autoDetectFormat,
                                                 @HeaderParam("Content-Type") @DefaultValue(MediaType.APPLICATION_OCTET_STREAM) String contentType,

                                                 @Context RequestParams params,
                                                 InputStream entityStream,
                                                 @QueryParam("contentSourceName") @DefaultValue("unknown") String contentSourceName) throws RESTError, IOException {

    try {
      IndexPipelineRequestParameters parameters = new IndexPipelineRequestParameters();
      parameters.setPipelineId(pipelineId);
      parameters.setCollectionId(collectionId);
      // There is no stats parameter here, so setStats is never called and the parameter object
      // keeps its own default.
      parameters.setSimulate(simulate);
      parameters.setEcho(echo);
      parameters.setEchoMaxCount(echoMaxCount);
      parameters.setBufferDocsForSolr(bufferDocsForSolr);
      parameters.setThrowOnError(throwOnError);
      parameters.setEventsCollection(eventsCollection);
      parameters.setEventsPipeline(eventsPipeline);
      parameters.setEventTypes(eventTypes);
      parameters.setStageId(stageId);
      parameters.setParserId(parserId);
      parameters.setSkipParsing(skipParsing);
      parameters.setAutoDetectFormat(autoDetectFormat);
      parameters.setContentType(contentType);
      parameters.setParams(params);
      parameters.setEntityStream(entityStream);
      parameters.setContentSourceName(contentSourceName);
      parameters.setParserContextAdditionalInfo(parserContextAdditionalInfo);
      // Delegates to the component's indexNoStats, which returns the processed documents instead
      // of a stat response.
      return getIndexPipelineComponent().indexNoStats(parameters);
    } catch (ComponentError componentError) {
      throw new RESTError(componentError);
    }
  }

  /**
   * Takes an already-structured body: the two document media types are read into an Iterable of
   * PipelineDocument by a body provider, so no parser settings are set. The qs values choose
   * between this method and indexPipelineDocumentNoStats by the Accept header.
   */
  @POST
  @Path("{id}/collections/{collection}/index")
  @Override
  @Consumes({"application/vnd.ixsadex-document", "application/vnd.solr-document"})
  @Produces({MediaType.APPLICATION_JSON + "; qs=1.0"})
  @Timed(name = TIMER_NAME)
  public IndexPipelineStatResponse indexPipelineDocument(@PathParam("id") String pipelineId,
                                                         @PathParam("collection") String collectionId,
                                                         @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
                                                         @QueryParam("echo") @DefaultValue("false") Boolean echo,
                                                         @QueryParam("echoMaxCount") @DefaultValue("-1") Integer echoMaxCount,
                                                         @QueryParam("stats") @DefaultValue("false") Boolean stats,
                                                         @QueryParam("bufferDocsForSolr") @Nullable Boolean bufferDocsForSolr,
                                                         @QueryParam("throwOnError") @DefaultValue("true") Boolean throwOnError,
                                                         @QueryParam("eventsCollection") String eventsCollection,
                                                         @QueryParam("eventsPipeline") String eventsPipeline,
                                                         @QueryParam("eventTypes") String eventTypes,

                                                         Iterable<PipelineDocument> documents,
                                                         @Context RequestParams params) throws RESTError, IOException {
    try {
      IndexPipelineRequestParameters parameters = new IndexPipelineRequestParameters();
      parameters.setPipelineId(pipelineId);
      parameters.setCollectionId(collectionId);
      parameters.setSimulate(simulate);
      parameters.setEcho(echo);
      parameters.setEchoMaxCount(echoMaxCount);
      parameters.setStats(stats);
      parameters.setBufferDocsForSolr(bufferDocsForSolr);
      parameters.setThrowOnError(throwOnError);
      parameters.setEventsCollection(eventsCollection);
      parameters.setEventsPipeline(eventsPipeline);
      parameters.setEventTypes(eventTypes);

      // Archiving stays off unless the "fusion-rda-no-archiving" param is present with the value
      // "false" in any case. For example, a value of FALSE gives archive true, while "true", "no"
      // or any other value gives false.
      boolean archive = false;

      if (params != null && params.containsKey("fusion-rda-no-archiving")) {
        archive = "false".equalsIgnoreCase(params.getFirst("fusion-rda-no-archiving", "true"));
        // The flag is removed so it does not reach the component along with the remaining params;
        // this needs a mutable params object.
        params.remove("fusion-rda-no-archiving");
      }

      // When archiving, the component receives whatever ArchivingComponent.archive returns for
      // this collection and pipeline instead of the original documents.
      parameters.setDocuments(archive ? archivingComponent.archive(documents, collectionId, pipelineId) : documents);
      parameters.setParams(params);
      parameters.setParserContextAdditionalInfo(parserContextAdditionalInfo);
      return getIndexPipelineComponent().indexPipelineDocument(parameters);
    } catch (ComponentError componentError) {
      throw new RESTError(componentError);
    }
  }

  /**
   * Documents in and documents out; this is picked over indexPipelineDocument when the Accept
   * header prefers a document media type over JSON.
   */
  @POST
  @Path("{id}/collections/{collection}/index")
  @Consumes({"application/vnd.ixsadex-document", "application/vnd.solr-document"})
  @Produces({"application/vnd.ixsadex-document; qs=0.95", "application/vnd.solr-document; qs=0.9"})
  @Timed(name = TIMER_NAME)
  public Iterable<PipelineDocument> indexPipelineDocumentNoStats(@PathParam("id") String pipelineId,
                                                                 @PathParam("collection") String collectionId,
                                                                 @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
                                                                 @QueryParam("echo") @DefaultValue("false") Boolean echo,
                                                                 @QueryParam("echoMaxCount") @DefaultValue("-1") Integer echoMaxCount,
                                                                 @QueryParam("bufferDocsForSolr") @Nullable Boolean bufferDocsForSolr,
                                                                 @QueryParam("throwOnError") @DefaultValue("true") Boolean throwOnError,
                                                                 @QueryParam("eventsCollection") String eventsCollection,
                                                                 @QueryParam("eventsPipeline") String eventsPipeline,
                                                                 @QueryParam("eventTypes") String eventTypes,

                                                                 Iterable<PipelineDocument> documents,
                                                                 @Context RequestParams params) throws RESTError, IOException {
    try {
      IndexPipelineRequestParameters parameters = new IndexPipelineRequestParameters();
      parameters.setPipelineId(pipelineId);
      parameters.setCollectionId(collectionId);
      parameters.setSimulate(simulate);
      parameters.setEcho(echo);
      parameters.setEchoMaxCount(echoMaxCount);
      parameters.setBufferDocsForSolr(bufferDocsForSolr);
      parameters.setThrowOnError(throwOnError);
      parameters.setEventsCollection(eventsCollection);
      parameters.setEventsPipeline(eventsPipeline);
      parameters.setEventTypes(eventTypes);

      // Same archiving rule as indexPipelineDocument: only the value "false" turns archiving on,
      // and the flag is removed from params afterwards.
      boolean archive = false;

      if (params != null && params.containsKey("fusion-rda-no-archiving")) {
        archive = "false".equalsIgnoreCase(params.getFirst("fusion-rda-no-archiving", "true"));
        params.remove("fusion-rda-no-archiving");
      }

      parameters.setDocuments(archive ? archivingComponent.archive(documents, collectionId, pipelineId) : documents);

      parameters.setParams(params);
      parameters.setParserContextAdditionalInfo(parserContextAdditionalInfo);
      // Delegates to the component's no-stats document path, which returns the processed
      // documents.
      return getIndexPipelineComponent().indexPipelineDocumentNoStats(parameters);
    } catch (ComponentError componentError) {
      throw new RESTError(componentError);
    }
  }

  /**
   * Debug variant on its own path, with different defaults: echo is true and echoMaxCount 100,
   * where the index endpoints default to false and -1; there is no stats parameter.
   */
  @POST
  @Path("{id}/collections/{collection}/debug")
  @Override
  @Consumes({"application/vnd.ixsadex-document", "application/vnd.solr-document"})
  @Produces({MediaType.APPLICATION_JSON})
  @Timed(name = TIMER_NAME)
  public IndexPipelineDebugResponse debugPipelineDocument(@PathParam("id") String pipelineId,
                                                          @PathParam("collection") String collectionId,
                                                          @QueryParam("simulate") @DefaultValue("false") Boolean simulate,
                                                          @QueryParam("echo") @DefaultValue("true") Boolean echo,
                                                          @QueryParam("echoMaxCount") @DefaultValue("100") Integer echoMaxCount,
                                                          @QueryParam("bufferDocsForSolr") @Nullable Boolean bufferDocsForSolr,
                                                          @QueryParam("throwOnError") @DefaultValue("true") Boolean throwOnError,
                                                          @QueryParam("eventsCollection") String eventsCollection,
                                                          @QueryParam("eventsPipeline") String eventsPipeline,
                                                          @QueryParam("eventTypes") String eventTypes,

                                                          Iterable<PipelineDocument> documents,
                                                          @Context RequestParams params) throws RESTError, IOException {
    try {
      IndexPipelineRequestParameters parameters = new IndexPipelineRequestParameters();
      parameters.setPipelineId(pipelineId);
      parameters.setCollectionId(collectionId);
      parameters.setSimulate(simulate);
      parameters.setEcho(echo);
      parameters.setEchoMaxCount(echoMaxCount);
      parameters.setBufferDocsForSolr(bufferDocsForSolr);
      parameters.setThrowOnError(throwOnError);
      parameters.setEventsCollection(eventsCollection);
      parameters.setEventsPipeline(eventsPipeline);
      parameters.setEventTypes(eventTypes);

      boolean archive = false;

      // Same archiving rule as the index handlers, so debugging can archive documents too when the
      // flag is "false".
      if (params != null && params.containsKey("fusion-rda-no-archiving")) {
        archive = "false".equalsIgnoreCase(params.getFirst("fusion-rda-no-archiving", "true"));
        params.remove("fusion-rda-no-archiving");
      }

      parameters.setDocuments(archive ? archivingComponent.archive(documents, collectionId, pipelineId) : documents);

      parameters.setParams(params);
      parameters.setParserContextAdditionalInfo(parserContextAdditionalInfo);
      // Returns the component's debug response, which JAX-RS serializes as JSON.
      return getIndexPipelineComponent().debugPipelineDocument(parameters);
    } catch (ComponentError e) {
      throw new RESTError(e);
    }
  }
}
