/*
 * Serves REST endpoints that run a stored query pipeline against a collection and hand back the
 * pipeline's response. GET, form POST, JSON POST and WAV audio POST requests all go through
 * executeQuery. executeQuery looks up the cached pipeline definition, rejects unsafe pipelines in
 * managed mode, checks the collection, then calls the static runQueryPipeline and copies the
 * resulting headers and status onto the servlet response. runQueryPipeline builds the request
 * payload and a pipeline context, sends it, and blocks on a future. A stage callback completes
 * that future at the outer pipeline's final emit or at the first stage error.
 */
package com.ixsadex.apollo.resources;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.SettableFuture;
import com.ixsadex.apollo.client.resources.AbstractPipelineClientResource;
import com.ixsadex.apollo.client.resources.QueryPipelineClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.CollectionErrors;
import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.HttpErrorWithRawPayload;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.MetricResponse;
import com.ixsadex.apollo.common.util.UUIDUtils;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.pipeline.PipelineDefinition;
import com.ixsadex.apollo.pipeline.PipelineDefinitionRegistry;
import com.ixsadex.apollo.pipeline.PipelineErrors;
import com.ixsadex.apollo.pipeline.PipelineManager;
import com.ixsadex.apollo.pipeline.QueryPipelineComponent;
import com.ixsadex.apollo.pipeline.QueryPipelineDefinition;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.impl.DefaultContext;
import com.ixsadex.apollo.pipeline.impl.DelegatingStageCallback;
import com.ixsadex.apollo.pipeline.query.QueryPipelineDefinitionStore;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.rest.ExtraMediaTypes;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.rest.StatusHelper;
import com.ixsadex.apollo.security.AccessDeniedException;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.solr.client.SolrAPIException;
import com.ixsadex.apollo.solr.response.AbstractResponse;
import com.ixsadex.apollo.solr.response.JSONResponse;
import com.ixsadex.apollo.solr.response.WriteableResponse;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Query pipeline APIs
 */
@ServiceName("query-pipelines")
@Path("/query-pipelines")
public class QueryPipelineResource extends AbstractPipelineResource<QueryPipelineDefinition, QueryRequestAndResponse> implements QueryPipelineClientResource {
  private static final Logger LOG = LoggerFactory.getLogger(QueryPipelineResource.class);
  /**
   * Key under which the pipeline id is placed in the logging MDC while a query runs.
   */
  public static final String PIPELINE_ID = "pipelineId";

  /**
   * Provider for the servlet response of the current request; each endpoint calls get() so
   * pipeline headers are written to that request's own response.
   */
  @Context
  private Provider<HttpServletResponse> containerResponse;

  @Context
  public void setContainerResponse(Provider<HttpServletResponse> containerResponse) {
    this.containerResponse = containerResponse;
  }

  private final MetricRegistry metricRegistry;
  private final CollectionComponent collectionCache;

  private final PipelineDefinitionRegistry pipelineStore;

  /**
   * A single timer covers every query endpoint; each executeQuery call is timed, including calls
   * that end in an error.
   */
  private final Timer queryTimer;

  @Inject
  public QueryPipelineResource(ConfigurationComponent configurationComponent, QueryPipelineDefinitionStore pipelineStore,
                               MetricRegistry metricRegistry, CollectionComponent collectionCache,
                               QueryPipelineComponent basePipelineComponent,
                               ServiceInstanceFactory serviceFactory) {
    super(configurationComponent, basePipelineComponent, serviceFactory, QueryPipelineDefinition.class);
    this.pipelineStore = pipelineStore;
    this.metricRegistry = metricRegistry;
    this.collectionCache = collectionCache;
    // The metric name is the class's full name plus "timer"; the registry returns the existing
    // timer if one with that name is already registered.
    this.queryTimer = this.metricRegistry.timer(MetricRegistry.name(QueryPipelineResource.class.getName(), "timer"));
  }

  @GET
  @Path("{id}/collections/{collection}/{handler}")
  @Produces("*/*")
  public WriteableResponse query(@PathParam("id") final String pipelineId,
                                 @PathParam("collection") final String collectionId,
                                 @PathParam("handler") final String requestHandler,
                                 @Context RequestParams params,
                                 @Context HttpHeaders headers,
                                 @Context AuthorizationContext context) throws RESTError {
    // A GET has no body, so the entity stream and its media type are null and only the URL
    // parameters reach the pipeline.
    Optional<WriteableResponse> response = executeQuery(collectionId, pipelineId, requestHandler, params, headers,
            "GET", containerResponse.get(), context, null, null);
    // Null when the pipeline finished without producing a response.
    return response.orNull();
  }

  @Override
  @POST
  @Path("{id}/collections/{collection}/{handler}")
  @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
  @Produces("*/*")
  public WriteableResponse queryWithPost(@PathParam("id") final String pipelineId,
                                         @PathParam("collection") final String collectionId,
                                         @PathParam("handler") final String requestHandler,
                                         @Context HttpHeaders headers,
                                         @Context AuthorizationContext context,
                                         MultivaluedMap<String, String> params) throws RESTError {
    // Form fields are wrapped as RequestParams, so stages read them exactly like URL query
    // parameters.
    Optional<WriteableResponse> response = executeQuery(collectionId, pipelineId, requestHandler, new RequestParams(params), headers,
            "POST", containerResponse.get(), context, null, null);
    return response.orNull();
  }

  @POST
  @Path("{id}/collections/{collection}/{handler}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces("*/*")
  public WriteableResponse queryWithJSON(@PathParam("id") final String pipelineId,
                                         @PathParam("collection") final String collectionId,
                                         @PathParam("handler") final String requestHandler,
                                         @Context HttpHeaders headers,
                                         @Context AuthorizationContext context,
                                         @Context RequestParams params,
                                         InputStream entityStream) throws RESTError {
    // The JSON body is passed as a raw stream tagged application/json; the parameters still come
    // from the URL.
    Optional<WriteableResponse> response = executeQuery(collectionId, pipelineId, requestHandler,
            params, headers, "POST", containerResponse.get(), context, entityStream, MediaType.APPLICATION_JSON_TYPE);
    return response.orNull();
  }

  @POST
  @Path("{id}/collections/{collection}/{handler}")
  @Consumes("audio/wav")
  @Produces({"application/*", "text/*"})
  public WriteableResponse queryWithAudio(@PathParam("id") final String pipelineId,
                                         @PathParam("collection") final String collectionId,
                                         @PathParam("handler") final String requestHandler,
                                         @Context HttpHeaders headers,
                                         @Context AuthorizationContext context,
                                         @Context RequestParams params,
                                         InputStream entityStream) throws RESTError {
    RequestParams reqParams = new RequestParams(params);
    // Adds audio=true to the parameters so pipeline stages can tell this request carries a WAV
    // body.
    reqParams.add("audio", "true");
    Optional<WriteableResponse> response = executeQuery(collectionId, pipelineId, requestHandler, reqParams, headers,
            "POST", containerResponse.get(), context, entityStream, ExtraMediaTypes.AUDIO_WAV_TYPE);
    return response.orNull();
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
      // The pipeline component computes the metrics; a ComponentError from it is rethrown as a
      // RESTError.
      return getQueryPipelineComponent().getPipelineMetrics(pipelineId, pretty, rateUnitString, durationUnitString, showSamples);
    } catch (ComponentError componentError) {
      throw new RESTError(componentError);
    }
  }

  /**
   * Returns the pipeline's inner response, or absent when the pipeline's final message carries
   * none. It throws 404 for an unknown pipeline or collection and 403 for an unsafe pipeline in
   * managed mode or for denied access. A Solr error is mapped to the status code Solr reported.
   */
  @SuppressWarnings(value = "resource")
  Optional<WriteableResponse> executeQuery(final String collectionId, final String pipelineId,
                             final String requestHandler, final RequestParams params,
                             final HttpHeaders headers, final String httpMethod,
                             final HttpServletResponse response, final AuthorizationContext authzContext,
                             InputStream entityStream, MediaType entityMediaType) throws RESTError {

    // try-with-resources stops the timer on every exit, including the early 404 and 403 throws
    // below.
    try (final Timer.Context timer = queryTimer.time()) {
      // A separate stopwatch is used because its elapsed time must be read and stored in the
      // response, which the timer context does not offer.
      final Stopwatch stopwatch = Stopwatch.createStarted();
      final Optional<PipelineDefinition> pipeline = pipelineStore.getCached(pipelineId);

      if (!pipeline.isPresent()) {
        throw new RESTError(Response.Status.NOT_FOUND, PipelineErrors.UnknownPipeline);
      }

      // The 403 message joins the stage ids with commas, e.g. "The pipeline p1 had the following
      // unsafe stages: a,b".
      if (getAbstractPipelineComponent().managedModeEnabled() && pipeline.get().isUnsafe()) {
        List<StageConfig> stageConfigurations = pipeline.get().getStageConfigurations();
        String unsafePipelineStages = stageConfigurations.stream()
                .map(StageConfig::getId).collect(Collectors.joining(","));

        throw new RESTError(Response.Status.FORBIDDEN, PipelineErrors.PipelineUnsafeError,
                String.format("The pipeline %s had the following unsafe stages: %s", pipelineId, unsafePipelineStages));
      }

      // putSingle replaces any client-supplied lw.pipelineId, so stages always see the id from the
      // URL.
      params.putSingle("lw.pipelineId", pipelineId);

      // The collection is checked only after the pipeline checks pass, so an unknown pipeline is
      // reported ahead of an unknown collection.
      Optional<Collection> collection = collectionCache.getCollection(collectionId);
      if (!collection.isPresent()) {
        throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists,
            "Unknown collection " + collectionId);
      }

      // These MDC entries exist only while the pipeline runs; the finally block removes both so a
      // reused thread does not log stale ids.
      MDC.put(PIPELINE_ID, pipelineId);
      MDC.put("collectionId", collectionId);
      try {
        // The collection id is always present here, so the context gets collection and
        // requestHandler but no httpMethod. The null initial context makes the run a fresh root
        // context.
        QueryRequestAndResponse qrr =
            runQueryPipeline(pipeline.get().getId(),
                getAbstractPipelineComponent().getPipelineManager(),
                Optional.of(collectionId), requestHandler, params, headers.getRequestHeaders(),
                httpMethod, authzContext, entityStream, entityMediaType, null);

        if (qrr.response.isPresent()) {
          final AbstractResponse writeableResponse = qrr.response.get().getInnerResponse();
          // Total time spans from the start of executeQuery, covering lookups and the pipeline
          // run, up to this point.
          writeableResponse.setTotalTime(stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));

          // copy the pipeline response headers, except Content-Length
          for (String header : qrr.response.get().getHeaders().keySet()) {
            // Header names are compared case-insensitively, so "content-length" is skipped too.
            if (HttpHeaders.CONTENT_LENGTH.equalsIgnoreCase(header))
              continue;

            // The first value replaces any existing one; further values of a multi-valued header
            // are added.
            boolean firstValue = true;
            for (String value : qrr.response.get().getHeaders().get(header)) {
              if (firstValue)
                response.setHeader(header, value);
              else
                response.addHeader(header, value);
              firstValue = false;
            }
          }

          // Headers are already copied when this check runs, so a non-2xx pipeline status still
          // leaves its headers on the response. For example, 404 becomes a RESTError with status
          // 404.
          if (qrr.response.get().getStatusCode().isPresent()) {
            Response.StatusType httpStatus = StatusHelper.fromStatusCode(qrr.response.get().getStatusCode().get());
            if (httpStatus.getFamily() != Response.Status.Family.SUCCESSFUL) {
              throw new RESTError(httpStatus, PipelineErrors.PipelineNotSuccessfulStatus);
            }
          }

          // The inner response is returned, not the pipeline's wrapper; its headers and status
          // were applied above.
          return Optional.of(writeableResponse);
        }
      } catch (SolrAPIException solrException) {
        Response.Status status = null;
        if (solrException.error != null) {
          // JAX-RS fromStatusCode yields null for a code it has no constant for.
          status = Response.Status.fromStatusCode(solrException.error.code);
        }

        // A missing error object or an unrecognised code both fall back to 500.
        if (status == null) {
          status = Response.Status.INTERNAL_SERVER_ERROR;
        }

        throw new RESTError(status, Errors.SolrError, solrException);
      } catch (AccessDeniedException accessDeniedException) {
        // Denied access becomes 403 and keeps the exception message as the detail.
        throw new RESTError(Response.Status.FORBIDDEN, Errors.General, accessDeniedException.getMessage());
      } catch (WebApplicationException | HttpErrorWithRawPayload webAppError) {
        // These are rethrown unchanged so their own status and payload reach the client instead of
        // becoming a 500.
        throw webAppError;
      } catch (Exception exception) {
        // Any other failure, including an exception from a stage, becomes a 500 with the exception
        // as cause.
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, PipelineErrors.PipelineRuntimeError, exception);
      } finally {
        MDC.remove(PIPELINE_ID);
        MDC.remove("collectionId");
      }
    }

    // Reached only when the pipeline completed but its result carried no response.
    return Optional.absent();
  }

  /**
   * Invokes a query pipeline and waits for the result.
   */
  public static QueryRequestAndResponse runQueryPipeline(String pipelineId,
                                                         PipelineManager pipelineManager,
                                                         Optional<String> collectionId,
                                                         String requestHandler,
                                                         RequestParams params,
                                                         MultivaluedMap<String, String> requestHeaders,
                                                         String httpMethod,
                                                         AuthorizationContext authzContext,
                                                         InputStream entityStream, MediaType entityMediaType,
                                                         com.ixsadex.apollo.pipeline.Context initialContext) throws Exception {
    // The pipeline is fetched or built with no extra properties and started before anything is
    // sent to it.
    Pipeline<QueryRequestAndResponse> pipeline = pipelineManager.getOrCreatePipeline(pipelineId, Collections.emptyMap());
    pipeline.start();

    // The future is the only channel from the pipeline callback back to this waiting thread.
    final SettableFuture<QueryRequestAndResponse> future = SettableFuture.create();
    // The callback keeps the delegating behaviour through super and also completes the future.
    DelegatingStageCallback<QueryRequestAndResponse> callback = new DelegatingStageCallback<QueryRequestAndResponse>() {
      @Override
      public void onStageEmit(QueryRequestAndResponse message, com.ixsadex.apollo.pipeline.Context context, String stageId, StageConfig config, boolean endOfSignal) {
        super.onStageEmit(message, context, stageId, config, endOfSignal);
        // Only the final emit completes the future. Emits whose context is flagged innerPipeline
        // are ignored, so a nested pipeline's end does not finish the outer query. A missing flag
        // (null) counts as outer.
        if (endOfSignal && context.getBoolean("innerPipeline") != Boolean.TRUE) {
          future.set(message);
        }
      }

      @Override
      public void onStageError(QueryRequestAndResponse message, com.ixsadex.apollo.pipeline.Context context, String stageId, StageConfig config, Throwable throwable) {
        super.onStageError(message, context, stageId, config, throwable);
        // The first stage error fails the future; a Guava SettableFuture ignores any later set or
        // setException once it is done.
        future.setException(throwable);
      }
    };

    // The whole body is read into memory; it stays null when there is no body, as for GET or form
    // requests.
    byte[] bytes = null;
    if (entityStream != null) {
      bytes = IOUtils.toByteArray(entityStream);
    }
    QueryRequestAndResponse payload = QueryRequestAndResponse.newRequest(params, requestHeaders, httpMethod, bytes, entityMediaType);
    com.ixsadex.apollo.pipeline.Context context;
    // Given an initial context, this run becomes a child of the caller's context; otherwise it
    // gets a fresh root context.
    if (initialContext != null) {
      context = initialContext.newChildContext(callback);
    } else {
      context = DefaultContext.newContext(callback);
    }
    // With a collection, the context carries collection and requestHandler; without one, it
    // carries requestHandler and httpMethod.
    if (collectionId.isPresent()) {
      context.put("collection", collectionId.get());
      context.put("requestHandler", requestHandler);
    } else {
      context.put("requestHandler", requestHandler);
      context.put("httpMethod", httpMethod);
    }
    context.put("authorizationContext", authzContext);

    // Each run gets its own short alphanumeric job id.
    String uuid = UUIDUtils.shortAlphanumeric();
    context.put("jobId", uuid);
    // The start time is stamped just before the payload is sent.
    payload.startTime = System.currentTimeMillis();

    pipeline.send(payload, context);

    // The flattened properties are taken right after send returns, before waiting on the future.
    // Only keys the caller's context lacks are copied into it, so the caller's existing values
    // always win.
    Map<String, Object> contextProps = context.flatten();
    if (initialContext != null) {
      for (String key : contextProps.keySet()) {
        if (initialContext.containsKey(key))
          continue;
        initialContext.put(key, contextProps.get(key));
      }
    }

    QueryRequestAndResponse qrr = null;
    try {
      // Blocks without a timeout until the callback sets a result or an error. An Exception or
      // Error cause is rethrown as-is.
      qrr = future.get();
    } catch (ExecutionException e) {
      // Pipelines don't technically throw exceptions, but complete their Future result with an exception instead.
      Throwables.propagateIfPossible(e.getCause(), Exception.class);
    }

    // qrr is still null here if the future held a null message, or if the failure cause was a
    // Throwable that is neither an Exception nor an Error.
    if (qrr == null) {
      throw new Exception("We saw no errors, but did not get a response from the pipeline");
    }

    // A stage may place a Function under responseTransformer in the context; it is applied to the
    // final result.
    @SuppressWarnings("unchecked")
    Function<QueryRequestAndResponse, QueryRequestAndResponse> transformer = context.getProperty("responseTransformer", Function.class);
    if (transformer != null) {
      // If there is no response, one with empty headers and an empty JSON map is supplied first,
      // so the transformer always has a response to work on.
      if (!qrr.response.isPresent()) {
        qrr = qrr.withResponse(new MultivaluedHashMap<>(), new JSONResponse(new HashMap<>()), -1);
      }
      qrr = transformer.apply(qrr);
    }

    return qrr;
  }

  /**
   * Tells the superclass which client interface this resource implements.
   */
  @Override
  protected Class<? extends AbstractPipelineClientResource> getClientInterface() {
    return QueryPipelineClientResource.class;
  }

  private QueryPipelineComponent getQueryPipelineComponent() {
    // The constructor passes a QueryPipelineComponent to the superclass as its pipeline component,
    // and this cast relies on that.
    return (QueryPipelineComponent) getAbstractPipelineComponent();
  }
}
