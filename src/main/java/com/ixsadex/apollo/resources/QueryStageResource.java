/*
 * Serves query pipeline stages. The constructor connects the shared stage machinery of
 * AbstractStageResource to the query stage types, config store and entity adaptor. testStage
 * checks the stage type and configuration, builds a GET request from the caller's parameters and
 * headers with an empty response, and runs it through the superclass testStage. It returns the
 * resulting request and response together with the elapsed milliseconds. testStageInstance loads a
 * stored stage config by id and then calls testStage.
 */
package com.ixsadex.apollo.resources;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.client.resources.QueryStageClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.PipelineErrors;
import com.ixsadex.apollo.pipeline.PipelineManager;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.StageFactory;
import com.ixsadex.apollo.pipeline.impl.DefaultContext;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.Request;
import com.ixsadex.apollo.pipeline.query.api.QueryStageConfigReadWriteStore;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName("query-stages")
@Path ("/query-stages")
public class QueryStageResource extends AbstractStageResource<QueryRequestAndResponse> implements QueryStageClientResource {
  private static final Logger LOG = LoggerFactory.getLogger(QueryStageResource.class);

  @Inject
  public QueryStageResource(ServiceInstanceFactory serviceFactory,
                            ObjectMapper mapper,
                            StageFactory<QueryRequestAndResponse> stageFactory,
                            PipelineManager<QueryRequestAndResponse> pipelineManager,
                            ConfigurationComponent configurationComponent,
                            QueryStageConfigReadWriteStore stageConfigRegistry,
                            LinkManager linkManager)
  {
    // stageFactory.getStageTypes() becomes the stageTypes set that testStage checks before any
    // stage is validated or run.
    super(pipelineManager,
        mapper,
        stageConfigRegistry,
        stageFactory,
        serviceFactory,
        stageFactory.getStageTypes(),
        FusionResourceType.QUERY_STAGE,
            QueryStageEntityAdaptor::new,
            configurationComponent,
            linkManager);
  }

  @POST
  @Path ("/test")
  @Consumes ("application/json")
  @Produces ("application/json")
  public QueryRequestAndResponse testStage(
      @QueryParam("collection") String collectionId,
      StageConfig stageConfig,
      @Context RequestParams params,
      @Context HttpHeaders headers) throws RESTError
  {
    // Timing starts before validation, so the reported duration includes validation, request
    // building and the stage run.
    long startTime = System.currentTimeMillis();

    // An unknown type fails with 404 and UnknownStageType before the validator is called.
    if (!stageTypes.contains(stageConfig.getType())) {
      throw new RESTError(Response.Status.NOT_FOUND, PipelineErrors.UnknownStageType,
                          String.format("Unknown stage type: %s", stageConfig.getType()));
    }

    try {
      // A ComponentError raised by validation is wrapped in a RESTError and returned to the
      // caller.
      validator.validateStageConfig(stageConfig);
    } catch (ComponentError e) {
      throw new RESTError(e);
    }

    com.ixsadex.apollo.pipeline.Context context = DefaultContext.newContext();

    // The collection is written into the caller's params as "collectionId" (null if the query
    // parameter was absent) so that it is part of the request the stage sees.
    params.putSingle("collectionId", collectionId);
    // Headers and params are copied into new MultivaluedHashMap instances, so the request's
    // top-level maps are separate from the JAX-RS ones.
    Request request = Request.create(
            new MultivaluedHashMap<>(),
            new MultivaluedHashMap<>(headers.getRequestHeaders()),
            new MultivaluedHashMap<>((MultivaluedMap) params),
            "GET", // TODO: should this be hard-coded?
            null,
            null);
    com.ixsadex.apollo.pipeline.query.Response response =
            new com.ixsadex.apollo.pipeline.query.Response(new MultivaluedHashMap<>(), null);
    // The elapsed time starts at 0 and is replaced in the object returned at the end of the
    // method.
    QueryRequestAndResponse message = QueryRequestAndResponse.create(request, response, 0L);

    // Only one message is sent in, and only the first output message is used for the result.
    List<QueryRequestAndResponse> out = super.testStage(stageConfig, Collections.singletonList(message), context);
    long endTime = System.currentTimeMillis();
    QueryRequestAndResponse stageResult = out.get(0);

    // The duration is wall-clock milliseconds from System.currentTimeMillis, e.g. a start of 1000
    // and an end of 1042 report 42.
    return QueryRequestAndResponse.create(stageResult.request,
            stageResult.response.get(), endTime - startTime);
  }

  @GET
  @Path("instances/{id}/test")
  @Produces("application/json")
  public QueryRequestAndResponse testStageInstance(@PathParam("id") String id,
                                                   @QueryParam("collection") String collection,
                                                   @Context RequestParams params,
                                                   @Context HttpHeaders headers)
      throws RESTError
  {
    // enrich the RequestParams with stage id and delegate to testStage with body read from datastore
    params.putSingle("stageId", id);
    // stageId is added to params before delegating, so the stage test request carries both stageId
    // and collectionId.
    return testStage(collection, getStageInstance(id), params, headers);
  }
}
