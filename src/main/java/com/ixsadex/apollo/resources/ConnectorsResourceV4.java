package com.ixsadex.apollo.resources;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.google.protobuf.ProtocolStringList;
import com.ixsadex.apollo.client.resources.ConnectorsClientResourceV4;
import com.ixsadex.apollo.client.resources.JobClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.objects.MapEntityAdaptor;
import com.ixsadex.apollo.component.ClientFactory;
import com.ixsadex.apollo.component.crud.ClearLinksDeleteStrategy;
import com.ixsadex.apollo.component.crud.ConfigLinkUpdateStrategy;
import com.ixsadex.apollo.component.crud.ContextLinkUpdateStrategy;
import com.ixsadex.apollo.component.crud.CrudHelper;
import com.ixsadex.apollo.component.crud.DeleteBuilder;
import com.ixsadex.apollo.component.crud.DeleteFunction;
import com.ixsadex.apollo.component.crud.InContextListFilterStrategy;
import com.ixsadex.apollo.component.crud.InContextReadStrategy;
import com.ixsadex.apollo.component.crud.ListBuilder;
import com.ixsadex.apollo.component.crud.ListFunction;
import com.ixsadex.apollo.component.crud.OrchestratorCreateStrategy;
import com.ixsadex.apollo.component.crud.OrchestratorDeleteStrategy;
import com.ixsadex.apollo.component.crud.OrchestratorUpdateStrategy;
import com.ixsadex.apollo.component.crud.ReadBuilder;
import com.ixsadex.apollo.component.crud.ReadFunction;
import com.ixsadex.apollo.component.crud.UpdateBuilder;
import com.ixsadex.apollo.component.crud.UpdateFunction;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.apollo.resources.sub.BlobPluginManagerRes;
import com.ixsadex.apollo.resources.sub.ConnConfigRes;
import com.ixsadex.apollo.resources.sub.ConnConfigSuggestRes;
import com.ixsadex.apollo.resources.sub.ConnContentRes;
import com.ixsadex.apollo.resources.sub.ConnDirListRes;
import com.ixsadex.apollo.resources.sub.ConnJobRes;
import com.ixsadex.apollo.resources.sub.ConnSecurityFilterRes;
import com.ixsadex.apollo.resources.sub.ConnectorPluginRes;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.rest.ServiceStatus;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.store.ItemReadStore.ItemAndVersion;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;
import com.ixsadex.fusion.proto.connectors.service.api.ApiProtos;
import com.ixsadex.fusion.proto.connectors.service.api.ConnectorApiServiceGrpc;
import com.ixsadex.fusion.proto.connectors.service.api.JobsApiProtos;
import com.ixsadex.fusion.proto.connectors.service.api.JobsApiServiceGrpc;
import com.ixsadex.fusion.proto.connectors.service.content.ContentApiProtos;
import com.ixsadex.fusion.proto.connectors.service.content.ContentApiServiceGrpc;
import com.ixsadex.fusion.proto.pluginmanager.service.BlobPluginProto;
import com.ixsadex.fusion.proto.pluginmanager.service.BlobPluginServiceGrpc;
import com.ixsadex.fusion.proto.security.SecurityProtos;
import com.ixsadex.fusion.service.client.connectors.ConfigConverter;
import com.ixsadex.fusion.service.client.connectors.ObjectProtosConverter;

import io.grpc.Channel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * REST front for the connector gRPC services. Each endpoint builds a proto request, sends it
 * through channelWrapper and turns the proto reply into maps or JSON. Config create, update, read,
 * list and delete go through the CRUD builders, so link and orchestrator strategies run around the
 * gRPC call.
 */
@ServiceName("connectors-experimental")
@Path("/connectors-experimental")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ConnectorsResourceV4 extends AbstractResource implements ConnectorsClientResourceV4 {

  /**
   * All gRPC calls go through this wrapper. Its failures surface as RESTError, which several
   * endpoints catch or convert.
   */
  private final ChannelRESTErrorMapper channelWrapper;

  private final static Logger logger = LogManager.getLogger(ConnectorsResourceV4.class);
  private final ConnJobRes jobs;
  private final ConnectorPluginRes connectorPlugin;
  private final ClientFactory clientFactory;
  private final BlobPluginManagerRes blobPlugin;
  private final ConnSecurityFilterRes securityFilters;
  private final ConnConfigSuggestRes configSuggestions;
  private final ConnDirListRes directoryListings;
  private final ConnContentRes content;
  private final LinkManager linkManager;
  private final ObjectMapper mapper;

  @Context
  private CrudHelper crudHelper;

  @Context
  private OrchestratorCreateStrategy orchestratorCreateStrategy;

  @Context
  private OrchestratorUpdateStrategy orchestratorUpdateStrategy;

  @Context
  private OrchestratorDeleteStrategy orchestratorDeleteStrategy;

  @Context
  private UriInfo uriInfo;

  private final ConnConfigRes configRes;


  /**
   * The sub-resource helpers are built here. The ones that take a mapper share the injected one.
   */
  @Inject
  public ConnectorsResourceV4(ChannelRESTErrorMapper channelWrapper,
                              ServiceInstanceFactory serviceFactory,
                              LinkManager linkManager,
                              ObjectMapper mapper,
                              ClientFactory clientFactory) {
    super(serviceFactory);
    this.mapper = mapper;
    this.channelWrapper = channelWrapper;
    // These helpers only convert between proto replies and maps. They make no gRPC calls of their
    // own.
    this.jobs = new ConnJobRes(mapper);
    this.connectorPlugin = new ConnectorPluginRes(mapper);
    this.clientFactory = clientFactory;
    this.blobPlugin = new BlobPluginManagerRes();
    this.securityFilters = new ConnSecurityFilterRes();
    this.configSuggestions = new ConnConfigSuggestRes();
    this.directoryListings = new ConnDirListRes();
    this.content = new ConnContentRes(mapper);
    this.configRes = new ConnConfigRes();
    this.linkManager = linkManager;
  }

  /**
   * Converts proto requests to get the info of a given plugin
   * from a given type to a REST API GET call to retrieve
   * the info.
   *
   * @param type connector type, e.g. "web-v2", "database-v2", "jira"
   * @return connector info in JSON format
   * @throws RESTError if there's an error handling the response.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("plugins/{type}")
  @Override
  public Response getConnectorInfo(@PathParam("type") String type) throws RESTError {
    // Protobuf setters reject null, so a request without a type fails here before any call is
    // made.
    ApiProtos.InfoReq request = ApiProtos.InfoReq.newBuilder().setType(type).build();
    CommonProtos.PluginInfo response =  channelWrapper.withDefaultChannel(ch -> connectorService(ch).getInfo(request))
                                                      .getPluginInfo();
    Map<String, Object> result = connectorPlugin.processPluginInfo(response);
    try {
      // The map is serialized to a JSON string here instead of being left to the provider. An
      // IOException becomes an unchecked RuntimeException, not a RESTError.
      String res = mapper.writer().writeValueAsString(result);
      return Response.ok().entity(res).build();
    } catch(IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Converts a request to get the information from all available connectors
   * to GET REST API call to retrieve info from all known connectors.
   *
   * @return plugin info, one for each connector
   * @throws RESTError if there's an error handling the response.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("plugins")
  @Override
  public Response getConnectorInfos() throws RESTError {
    ApiProtos.InfosReq request = ApiProtos.InfosReq.newBuilder().build();
    ApiProtos.InfosRes response = channelWrapper.withDefaultChannel(ch -> connectorService(ch).getInfos(request));
    try {
      String res = mapper.writer().writeValueAsString(connectorPlugin.processPluginInfos(response));
      return Response.ok().entity(res).build();
    } catch(IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Converts PUT proto plugin requests to plugin update request on REST API
   * provides a way to update plugins on connectors independently of the service.
   *
   * @param connectorName the target connector to update, "web", "database", etc
   * @param blobName      blob name of the plugin
   * @return the plugin response if the plugin is installed, otherwise an empty response.
   */
  @PUT
  @Produces(MediaType.APPLICATION_JSON)
  @Path("plugins/{connectorName}/source")
  @Override
  public Response installOrUpdatePlugin(@PathParam("connectorName") String connectorName,
      @QueryParam("blobName") String blobName) {
    try {
      // A missing blobName query parameter is null, and setBlobName rejects null.
      BlobPluginProto.InstallOrUpdateReq request = BlobPluginProto.InstallOrUpdateReq.newBuilder()
          .setPluginId(connectorName)
          .setBlobName(blobName)
          .build();
      BlobPluginProto.BlobPluginRes response =
          channelWrapper.withDefaultChannel(ch -> pluginService(ch).installOrUpdate(request));
      // Any RESTError from the plugin service is swallowed. The caller gets 204 No Content instead
      // of an error status.
      return Response.ok().entity(blobPlugin.processBlobPluginResponse(response)).build();
    } catch (RESTError error) {
      // Only the error message is logged here. The uninstall path logs the whole error.
      logger.error("Error while installing the plugin, {}", error.getErrorMessage());
      return Response.noContent().build();
    }
  }

  /**
   * Converts DELETE proto requests to un-installing a plugin to REST API.
   *
   * @param connectorName target connector name, "web", "database", etc
   * @param blobName      blob name of the plugin, e.g. "test/path/to/jar/plugin/file"
   * @return the plugin response if the plugin is uninstalled, otherwise an empty response.
   */
  @DELETE
  @Produces(MediaType.APPLICATION_JSON)
  @Path("plugins/{connectorName}/source")
  @Override
  public Response uninstallPlugin(@PathParam("connectorName") String connectorName,
      @QueryParam("blobName") String blobName) {
    try {
      BlobPluginProto.UninstallReq request = BlobPluginProto.UninstallReq.newBuilder()
          .setPluginId(connectorName)
          .setBlobName(blobName)
          .build();
      BlobPluginProto.BlobPluginRes response =
          channelWrapper.withDefaultChannel(ch -> pluginService(ch).uninstall(request));
      return Response.ok().entity(blobPlugin.processBlobPluginResponse(response)).build();
    } catch (RESTError error) {
      logger.error("Error while uninstalling the plugin, {}", error);
      return Response.noContent().build();
    }
  }

  /**
   * Converts POST proto requests to start or stop on a given datasource configuration.
   *
   * @param id id of the datasource to start or stop
   * @param state state to transition the given job in.
   * @return the processed start or stop response, or null for any other action.
   */
  @POST
  @Path("jobs/{id}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Override
  public Response transitionJobState(@PathParam("id") String id, @QueryParam("abort") boolean abort,
      @QueryParam("waitTime") long waitTime, String state) throws RESTError {

    // Only START and STOP trigger a call. Any other parsed action returns null, which JAX-RS sends
    // as 204 No Content.
    ConnectorsClientResourceV4.JobStateChangeAction action = jobs.parseJobStateChange(state);

    switch (action) {
      case START:
        return startJob(id);
      case STOP:
        return stopJob(id, abort, waitTime);
      default:
        return null;
    }
  }

  /**
   * Starts the job for one datasource. The call uses the channel chosen by the config id, like the
   * other per-job calls, not the default channel.
   */
  private Response startJob(String dsId) throws RESTError {
    JobsApiProtos.StartJobReq request = JobsApiProtos.StartJobReq.newBuilder()
                                                                 .setConfigId(dsId)
                                                                 .build();
    JobsApiProtos.StartJobRes response = channelWrapper.withJobStatefulChannel(request.getConfigId(),
        (ch) -> jobsService(ch).startJob(request));
    return Response.ok().entity(jobs.processStartJobResponse(response)).build();
  }

  /**
   * abort and waitTime are passed through unchanged. Config removal calls this with abort true and
   * waitTime 0.
   */
  private Response stopJob(String jobId, boolean abort, long waitTime) throws RESTError {
      JobsApiProtos.StopJobReq request = JobsApiProtos.StopJobReq
          .newBuilder()
          .setConfigId(jobId)
          .setForceAbort(abort)
          .setWaitTime(waitTime)
          .build();

     JobsApiProtos.StopJobRes response = channelWrapper.withJobStatefulChannel(request.getConfigId(),
         (ch) -> jobsService(ch).stopJob(request));
     return Response.ok().entity(jobs.processStopJobResponse(response)).build();
  }

  /**
   * Converts a GET proto requests for a list of the status of datasource jobs
   * to REST API GET call with a connector type, all datasources belonging to that
   * connector type would be included in the response
   *
   * @param connector the connector type
   * @return status of all datasource jobs associated with this connector type
   *         or all connectors if connector is null.
   */
  @GET
  @Path("jobs")
  @Produces(MediaType.APPLICATION_JSON)
  @Override
  public Response listJobs(@QueryParam("type") String connector) throws RESTError {
    JobsApiProtos.ListJobsReq.Builder requestBuilder = JobsApiProtos.ListJobsReq.newBuilder();

    // An empty type is rejected with 404. A null type means no type filter, so jobs of every
    // connector type are listed.
    if (connector != null && connector.isEmpty()) {
      throw new RESTError(Response.Status.NOT_FOUND, Errors.NoResponse,
          String.format("Plugin type '%s' was not found.", connector));
    }

    if (connector != null) {
      requestBuilder.setType(connector);
    }

    JobsApiProtos.ListJobsReq request = requestBuilder.build();

    JobsApiProtos.ListJobsRes response;
    try {
      response = channelWrapper.withDefaultChannel(ch -> jobsService(ch).listJobs(request));
    } catch (RESTError e) {
      // service unavailable: report no jobs instead of failing
      if (e.getHttpStatus() == 503) {
        logger.warn(e.getMessage());
        return Response.ok().entity(Collections.emptyList()).build();
      } else {
        throw e;
      }
    }

    // Converted only when the call succeeded. The 503 branch above has already returned an empty
    // list.
    List<Map<String, Object>> jobStatuses = jobs.jobStatusListResponseToList(response);

    return Response.ok().entity(jobStatuses).build();
  }

  /**
   * Converts GET proto requests for getting the status of a job
   * to REST API GET call to retrieve the same.
   *
   * @param jobId data source id
   * @return JSON string of the status of the job.
   * @throws RESTError if there's an error handling the status
   */
  @GET
  @Path("jobs/{id}")
  @Produces(MediaType.APPLICATION_JSON)
  @Override
  public Response getJobStatus(@PathParam("id") String jobId) throws RESTError {
    // This status call is also made during config removal. If it fails there, nothing is deleted.
    JobsApiProtos.JobStatusReq request = JobsApiProtos.JobStatusReq.newBuilder()
                                                                    .setConfigId(jobId)
                                                                    .build();

    JobsApiProtos.JobStatusRes response = channelWrapper.withJobStatefulChannel(request.getConfigId(),
        c -> jobsService(c).getStatus(request));

    return Response.ok().entity(jobs.convertToJobStatus(response)).build();
  }

  /**
   * Converts DELETE proto requests to get a list of datasource jobs
   * for a connector type and a collection to REST API calls to finish those
   * jobs.
   *
   * @param type       connector type, e.g. "web", "database", "jira"
   * @param collection collection associated with these jobs
   * @return list of stopped job status, once stopped.
   * @throws RESTError if there's an error stopping any of the jobs.
   */
  @DELETE
  @Path("jobs")
  @Produces(MediaType.APPLICATION_JSON)
  @Override
  public Response finishAllJobs(@QueryParam("type") String type,
      @QueryParam("collection") String collection,
      @QueryParam("abort") boolean abort,
      @QueryParam("waitTime") long waitTime) throws RESTError {
    // Null collection and type are left unset, so the request is not narrowed by them.
    JobsApiProtos.FinishJobsReq.Builder requestBuilder = JobsApiProtos.FinishJobsReq.newBuilder();
    if (collection != null) {
      requestBuilder.setCollection(collection);
    }
    if (type != null) {
      requestBuilder.setType(type);
    }
    requestBuilder.setForceAbort(abort).setWaitTime(waitTime).build();
    JobsApiProtos.FinishJobsReq request = requestBuilder.build();
    JobsApiProtos.FinishJobsRes response =
        channelWrapper.withDefaultChannel(ch -> jobsService(ch).finishJobs(request));
    // The reply is converted with the same helper as listJobs, giving one map per job.
    List<Map<String, Object>> errorStatusList = jobs.jobStatusListResponseToList(response);
    return Response.ok().entity(errorStatusList).build();
  }

  /**
   * Converts POST proto requests to add a configuration to REST API.
   *
   * @param requestBody request body.
   * @param validateOnly set to true to just validate the configs and not save them yet.
   * @return JSON of the created datasource config.
   * @throws RESTError if there's an issue with the response.
   */
  @POST
  @Path("configs")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Override
  public Response addConnectorConfig(String requestBody,
      @QueryParam("validateOnly") boolean validateOnly) throws RESTError {
    // The incoming entityAndVersion is ignored. The new config comes only from requestBody, and
    // the service reply becomes the entity.
    UpdateBuilder<MapEntityAdaptor> updateBuilder = UpdateBuilder.newBuilder((entityAndVersion) -> {
      final CommonProtos.ConnectorConfig config;
      try {
        // A body that cannot be parsed as a connector config gives 400 with JsonMapping, before
        // any gRPC call.
        config = ConfigConverter.stringToProtoConfig(requestBody);
      } catch (IOException e) {
        throw new RESTError(Response.Status.BAD_REQUEST, Errors.JsonMapping);
      }
      ApiProtos.AddConfigReq.Builder requestBuilder = ApiProtos.AddConfigReq.newBuilder()
          .setConfig(config)
          .setValidateOnly(validateOnly);
      ApiProtos.AddConfigReq request = requestBuilder.build();

      ApiProtos.GetConfigRes response =
          channelWrapper.withDefaultChannel(ch -> connectorService(ch).addConfig(request));

      // Zero errors means the service accepted the config. Its returned config, not the request
      // body, becomes the entity passed on to the strategies.
      if (response.getErrorsCount() == 0) {
        //DataSource created successfully
        Map<String, Object> configAsMap = ConfigConverter.protoConnectorConfigToMap(response.getConfig());
        // Version -1 is used for every entity this resource builds.
        return ItemAndVersion.of(new MapEntityAdaptor(configAsMap, FusionResourceType.DATASOURCE),
            -1);
      } else {
        // Each proto validation error becomes a ValidationError of field, value and code. All of
        // them are thrown together as a single RESTValidationError.
        List<ValidationError> errors = new ArrayList<>();
        response.getErrorsList().forEach(protoValidationError -> {
          // A null or empty field name becomes "", so ValidationError never gets null here.
          String field = Strings.isNullOrEmpty(protoValidationError.getField()) ? "" : protoValidationError.getField();
          Object value = ObjectProtosConverter.convert(protoValidationError.getValue());
          String errorMessage = protoValidationError.getCode();
          errors.add(new ValidationError(field, value, errorMessage));
        });
        throw new RESTValidationError(errors);
      }
    });
    // With validateOnly, no link or orchestrator strategy is added. A config that is only checked
    // is never linked or handed to the orchestrator. The three strategies are appended in this
    // order.
    if (!validateOnly) {
      updateBuilder.addLast(new ConfigLinkUpdateStrategy(linkManager));
      updateBuilder.addLast(new ContextLinkUpdateStrategy(() -> uriInfo, linkManager));
      updateBuilder.addLast(orchestratorCreateStrategy);
    }
    UpdateFunction<MapEntityAdaptor> updateFunction = updateBuilder.build();

    try {
      // Nothing is stored yet, so an empty datasource entity with version -1 stands in as the old
      // value.
      ItemAndVersion<MapEntityAdaptor> createdEntity = updateFunction.apply(
          ItemAndVersion.of(new MapEntityAdaptor(Collections.emptyMap(), FusionResourceType.DATASOURCE),
              -1)); // mock an empty/old DS config since there is none yet in the DB.
      if (!createdEntity.isPresent()) { // this should in theory never happen; otherwise updateFunction.apply() will have thrown a componentException
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.Unknown,
            "Created the DataSource without error, but received no response");
      }
      return Response.ok().entity(createdEntity.get().getAdditionalProperties()).build();
    } catch (ComponentError componentError) {
      throw componentError.toRESTError();
    }


  }

  /**
   * Updates a config through the same CRUD pipeline as create: parse, call updateConfig with the
   * path id, then links and orchestrator update. Unlike create, the strategies are always added.
   */
  @PUT
  @Path("configs/{id}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Override
  public Response updateConnectorConfig(@PathParam("id") String dsId, String requestBody) throws RESTError {
    // instead of updating the config directly with the grpc service, we pass through the crud function instead
    UpdateBuilder<MapEntityAdaptor> updateBuilder = UpdateBuilder.newBuilder((entityAndVersion) -> {
      final CommonProtos.ConnectorConfig config;
      try {
        config = ConfigConverter.stringToProtoConfig(requestBody);
      } catch (IOException e) {
        // A body that cannot be parsed as a connector config gives 400 with JsonMapping.
        throw new RESTError(Response.Status.BAD_REQUEST, Errors.JsonMapping);
      }
      ApiProtos.UpdateConfigReq request = ApiProtos.UpdateConfigReq.newBuilder().setConfigId(dsId).setConfig(config)
          .build();
      ApiProtos.GetConfigRes response =
        channelWrapper.withDefaultChannel(ch -> connectorService(ch).updateConfig(request));

      // Only a reply with no errors yields an entity. Otherwise every validation error is thrown
      // at once.
      if (response.getErrorsCount() == 0) {
        //DataSource updated successfully
        Map<String, Object> configAsMap = ConfigConverter.protoConnectorConfigToMap(response.getConfig());
        return ItemAndVersion.of(new MapEntityAdaptor(configAsMap, FusionResourceType.DATASOURCE),
            -1);
      } else {
        List<ValidationError> errors = new ArrayList<>();
        response.getErrorsList().forEach(protoValidationError -> {
          String field = Strings.isNullOrEmpty(protoValidationError.getField()) ? "" : protoValidationError.getField();
          Object value = ObjectProtosConverter.convert(protoValidationError.getValue());
          String errorMessage = protoValidationError.getCode();
          errors.add(new ValidationError(field, value, errorMessage));
        });
        throw new RESTValidationError(errors);
      }
    });
    updateBuilder.addLast(new ConfigLinkUpdateStrategy(linkManager));
    updateBuilder.addLast(new ContextLinkUpdateStrategy(() -> uriInfo, linkManager));
    updateBuilder.addLast(orchestratorUpdateStrategy);
    UpdateFunction<MapEntityAdaptor> updateFunction = updateBuilder.build();

    try {
      // need some dummy data to go through the pipeline.
      ItemAndVersion<MapEntityAdaptor> createdEntity = updateFunction.apply(ItemAndVersion.of(new MapEntityAdaptor(
          Collections.emptyMap(), FusionResourceType.DATASOURCE), -1));
      if (! createdEntity.isPresent()) { // this should in theory never happen; otherwise updateFunction.apply() will have thrown a componentException
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR,
            Errors.Unknown, "Created the DataSource without error, but received no response");
      }
      return Response.ok().entity(createdEntity.get().getAdditionalProperties()).build();
    } catch (ComponentError componentError) {
      throw componentError.toRESTError();
    }
  }

  /**
   * get the configurations that would get sent to the connector
   * from a given datasource id.
   *
   * @param dsId id of the datasource the configs belong to.
   * @return JSON string of all the configs.
   * @throws RESTError if there's problems with the response.
   */
  @GET
  @Path("configs/{id}")
  @Produces(MediaType.APPLICATION_JSON)
  @Override
  public Response getConnectorConfig(@PathParam("id") String dsId) throws RESTError {

    // Every failure inside the read, including a failed gRPC call, is reported as 400 with
    // JsonMapping.
    ReadBuilder<MapEntityAdaptor> readBuilder = ReadBuilder
        .newBuilder(resourceToRead -> {
          try {
            ApiProtos.GetConfigReq request = ApiProtos.GetConfigReq.newBuilder()
                .setConfigId(dsId)
                .build();
            ApiProtos.GetConfigRes response =
                channelWrapper.withDefaultChannel(ch -> connectorService(ch).getConfig(request));
            Map<String, Object> configAsMap =
                ConfigConverter.protoConnectorConfigToMap(response.getConfig());
            return ItemAndVersion.of(new MapEntityAdaptor(configAsMap, FusionResourceType.DATASOURCE),
                -1);
          } catch (Exception e){
            throw new RESTError(Response.Status.BAD_REQUEST, Errors.JsonMapping);
          }
        });
      // The read strategy takes the current request's query parameters when it runs.
      readBuilder.addLast(new InContextReadStrategy(() -> uriInfo.getQueryParameters(), linkManager));
    ReadFunction<MapEntityAdaptor> readFunction = readBuilder.build();

    ItemAndVersion<MapEntityAdaptor> entity;
    try {
      entity = readFunction.apply(FusionResource.datasource(dsId));
    } catch (ComponentError componentError) {
      throw componentError.toRESTError();
    }

    // An empty result after the read strategy gives 404 with no body.
    if (entity.isPresent()) {
      return Response.ok().entity(entity.get().getAdditionalProperties()).build();
    } else {
      return Response.status(Response.Status.NOT_FOUND).build();
    }

  }

  /**
   * Converts GET proto requests for getting all the connector configs for
   * a given collection to REST API GET call to retrieve all collections
   * or if the collection is null return all collections configured.
   *
   * @param collection target collection.
   * @return JSON string of the list of all the connector configs for a collection.
   * @throws RESTError if there's an error handling the response.
   */
  @GET
  @Path("configs")
  @Produces(MediaType.APPLICATION_JSON)
  @Override
  public Response getConnectorConfigs(@QueryParam("collection") String collection) throws RESTError {
    // An empty collection returns 204 without calling the service. A null collection lists configs
    // of every collection.
    if ((collection != null && collection.isEmpty())) {
      return Response.noContent().build();
    }
    ApiProtos.GetConfigsReq.Builder requestBuilder = ApiProtos.GetConfigsReq.newBuilder();
    if (collection != null) {
      requestBuilder.setCollection(collection);
    }
    ApiProtos.GetConfigsReq request = requestBuilder.build();

    ApiProtos.GetConfigsRes response =
        channelWrapper.withDefaultChannel(ch -> connectorService(ch).getConfigs(request));
    List<CommonProtos.ConnectorConfig> grpcConfigs = response.getConfigList();
    List<Map<String, Object>> connectorConfigs = new ArrayList<>();
    // All configs are fetched and converted before filtering. The filter below sees the full list
    // for the collection.
    for(CommonProtos.ConnectorConfig config : grpcConfigs){
      connectorConfigs.add(ConfigConverter.protoConnectorConfigToMap(config));
    }

    // The list filter gets the current request's query parameters. removeConnectorConfigs calls
    // this method directly, so there the parameters of the DELETE request apply.
    ListFunction<MapEntityAdaptor> listFunction = ListBuilder
        .newBuilder(() -> connectorConfigs.stream()
            .map(config -> new MapEntityAdaptor(config, FusionResourceType.DATASOURCE)))
        .addListFilter(new InContextListFilterStrategy(() -> uriInfo.getQueryParameters(), linkManager))
        .build();
    try {
      List<Map<String, Object>> filteredConfigs = listFunction.apply().map(MapEntityAdaptor::getAdditionalProperties)
          .collect(Collectors.toList());

      return Response.ok().entity(filteredConfigs).build();
    } catch (ComponentError componentError) {
      throw componentError.toRESTError();
    }
  }

  @DELETE
  @Path("configs/{id}/output")
  @Override
  public Response deleteContent(@PathParam("id") String id) throws RESTError {
    // Deletes the datasource's output only. The config and its DB stay in place.
    ApiProtos.DeleteContentReq request = ApiProtos.DeleteContentReq.newBuilder().setConfigId(id).build();
    channelWrapper.withDefaultChannel(ch -> connectorService(ch).deleteContent(request));
    return Response.ok().entity(null).build();
  }

  @DELETE
  @Path("configs/{id}")
  @Override
  public Response removeConnectorConfig(@PathParam("id") String dsId, @QueryParam("force") boolean force, @QueryParam("removeOutput") boolean removeOutput) throws RESTError {
    // The steps run in this order: stop an active job, drop its DB, then remove the config. A
    // failure in any step leaves the later steps undone.
    DeleteFunction deleteFunction = DeleteBuilder.newBuilder((resourceToDelete, version) -> {
      ApiProtos.RemoveConfigReq request = ApiProtos.RemoveConfigReq.newBuilder().setConfigId(resourceToDelete.getId()).setForce(force).setRemoveOutput(removeOutput).build();
      // The status is read through the public endpoint method, and its entity is cast to a map. A
      // failing status call aborts the delete before anything is removed.
      boolean stopJob =  jobs.stopJobIfActive((Map)getJobStatus(dsId).getEntity(),dsId, force);
      if (stopJob) {
        // The stop always aborts and does not wait, whatever the request asked.
        stopJob(dsId, true, 0);
      }
      // With removeOutput, dropDb also deletes the output content.
      dropDb(dsId, removeOutput);
      channelWrapper.withDefaultChannel(ch -> connectorService(ch).removeConfig(request));
      return true;
    })
    // add strategies
    .addLast(new ClearLinksDeleteStrategy(linkManager, () -> uriInfo))
    .build();

    try {
      FusionResource datasourceFusionResource = FusionResource.datasource(dsId);
      // The config delete and its ClearLinks strategy run first, then the orchestrator delete. The
      // schedule reset comes last and is best-effort.
      deleteFunction.apply(datasourceFusionResource, -1);
      orchestratorDeleteStrategy.apply(datasourceFusionResource, -1);
      removeDataSourceSchedule(dsId);
      return Response.noContent().build();
    } catch (ComponentError componentError) {
      throw componentError.toRESTError();
    }
  }

  /**
   * Resets the scheduler entry for the datasource through the job client, with retries. Only
   * RESTError is caught and logged, so the delete still succeeds. Other exceptions propagate.
   */
  private void removeDataSourceSchedule(String dsId) {
    try {
      // delete the schedule from the scheduler
      String dataSourceResource = FusionResource.datasource(dsId).getSimpleName();
      clientFactory.executeWithRetries(JobClientResource.class, (client) -> client.resetJobConfig(dataSourceResource));
    } catch (RESTError restError) {
      logger.warn("Could not reset datasource schedule after deleting datasource '" + dsId + "'", restError);
    } // best-effort
  }

  /**
   * Converts DELETE proto requests to delete all the configs for a
   * given collection or all collections if collection is null.
   *
   * @param collection target collection
   * @return list of all the config ids of the deleted configs.
   * @throws RESTError if any issue arises deleting any of the configs.
   */
  @DELETE
  @Path("configs")
  @Produces(MediaType.APPLICATION_JSON)
  @Override
  public Response removeConnectorConfigs(@QueryParam("collection") String collection,
      @QueryParam("force") boolean force,
      @QueryParam("removeOutput") boolean removeOutput) throws RESTError {
    // An empty collection returns 204 without deleting anything. A null collection targets configs
    // of every collection.
    if ((collection != null && collection.isEmpty())) {
      return Response.noContent().build();
    }
    ApiProtos.RemoveConfigsReq.Builder builder = ApiProtos.RemoveConfigsReq.newBuilder()
        .setForce(force).setRemoveOutput(removeOutput);
    if (collection != null) {
      builder.setCollection(collection);
    }

    // we need to stop the jobs and drop DBs for all of the configs we're about to delete
    List<Map<String, Object>> configs = (List<Map<String, Object>>)getConnectorConfigs(collection).getEntity();
    List<String> configIds = configRes.getConfigIds(configs);
    // When this returns true, every job of the collection is finished at once with abort and no
    // wait, rather than being stopped one by one.
    boolean stopJobs = stopVariousJobs(configIds, force);
    if (stopJobs) {
      finishAllJobs("", collection, true, 0);
    }
    // DBs are dropped for every listed id before removeConfigs is called. They stay dropped even
    // if that later call fails.
    for (String dsId : configIds) {
      dropDb(dsId, removeOutput);
    }

    ApiProtos.RemoveConfigsReq request = builder.build();
    ApiProtos.RemoveConfigsRes response = channelWrapper
        .withDefaultChannel(ch -> connectorService(ch).removeConfigs(request));

    // The ids returned are the ones the service reports as removed. They may differ from the ids
    // listed above.
    ProtocolStringList removedIds = response.getRemovedConfigIdsList();

    return Response.ok().entity(removedIds).build();
  }

  /**
   * GET REST calls for getting the DB details for a given
   * datasource id.
   *
   * @param dsId data source id for lookup
   * @return DB details in JSON format.
   * @throws RESTError if there's problems with the response from
   *                   the GRPC service.
   */
  @GET
  @Path("configs/{id}/db")
  @Produces(MediaType.APPLICATION_JSON)
  @Override
  public Response getDb(@PathParam("id") String dsId) throws RESTError {
    JobsApiProtos.GetDbReq request = JobsApiProtos.GetDbReq.newBuilder().setConfigId(dsId).build();
    JobsApiProtos.GetDbRes response = channelWrapper.withDefaultChannel(ch -> jobsService(ch).getDb(request));
    // The stats struct is converted to a plain map for the JSON entity.
    Map<String, Object> stats = ObjectProtosConverter.convert(response.getStats());
    return Response.ok().entity(stats).build();
  }

  @DELETE
  @Path("configs/{id}/db")
  @Override
  public Response dropDb(@PathParam("id") String dsId, @QueryParam("removeOutput") boolean removeOutput) throws RESTError {
    JobsApiProtos.DropDbReq request = JobsApiProtos.DropDbReq.newBuilder().setConfigId(dsId).setRemoveOutput(removeOutput).build();
    channelWrapper.withDefaultChannel(ch -> jobsService(ch).dropDb(request));
    if (removeOutput) {
      deleteContent(dsId);
    }
    return Response.ok().entity(null).build();
  }

  /**
   * POST request for retrieving the security filter for a
   * specific subject, collectionIds and ConfigIds.
   *
   * @param subject subject
   * @param collectionIds collection Ids
   * @param configIds config Ids
   * @return JSON array of security filters.
   * @throws RESTError if there's a problem with the response from
   *                   GRPC service.
   */
  @POST
  @Path("security-filter")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Override
  public Response getSecurityFilter(Subject subject,
                                    @QueryParam("collectionIds") Set<String> collectionIds,
                                    @QueryParam("configsIds") Set<String> configIds) throws RESTError {
    // Every realm field is copied into the proto. Protobuf setters reject null, so a subject with
    // a missing realm field fails here.
    ApiProtos.GetSecurityFilterReq request = ApiProtos.GetSecurityFilterReq.newBuilder()
                                                                           .addAllCollectionIds(collectionIds)
                                                                           .setSubject(SecurityProtos.Subject
                                                                               .newBuilder()
                                                                               .setUserId(subject.getUserId())
                                                                               .setRealm(
                                                                                   SecurityProtos.Realm.newBuilder()
                                                                                                       .setType(
                                                                                                           subject.getRealm()
                                                                                                                  .getType())
                                                                                                       .setName(
                                                                                                           subject.getRealm()
                                                                                                                  .getName())
                                                                                                       .setPrincipal(
                                                                                                           subject.getRealm()
                                                                                                                  .getPrincipal())
                                                                                                       .setData(ConfigConverter
                                                                                                           .convert(
                                                                                                                  subject
                                                                                                                  .getRealm()
                                                                                                                  .getData()))
                                                                                                       .build())
                                                                           .build())
                                                                           .addAllConfigIds(configIds)
                                                                           .build();
    ApiProtos.GetSecurityFilterRes response =
        channelWrapper.withDefaultChannel(ch -> connectorService(ch).getSecurityFilter(request));

    return Response.ok().entity(securityFilters.processSecurityFilter(response)).build();
  }

  /**
   * Calls suggestConfig GRPC service to retrieve a list of completions for an
   * input prefix.
   *
   * @param input (text)
   * @return JSON array of completions
   * @throws RESTError if there's an error with the response.
   */
  @GET
  @Path("suggestions")
  @Produces(MediaType.APPLICATION_JSON)
  @Override
  public Response suggestConnectorConfig(@QueryParam("input") String input) throws RESTError {
    // A missing input parameter is null, which setInput rejects.
    ApiProtos.SuggestConfigReq request = ApiProtos.SuggestConfigReq.newBuilder().setInput(input).build();
    ApiProtos.SuggestConfigRes response =
        channelWrapper.withDefaultChannel(ch -> connectorService(ch).suggestConfig(request));

    return Response.ok().entity(configSuggestions.processListSuggestions(response)).build();
  }

  /**
   * Calls getDirectoryItems GRPC service to retrieve a list of dir/file
   * items from a configId.
   *
   * @param configId config id
   * @param pageStart request page start
   * @param limit request limit
   * @param maxWaitTimeMs wait time
   * @param path path to the dir/file
   * @return JSON array of dir/file items with page properties.
   * @throws RESTError if there's an error with the response.
   */
  @GET
  @Path("configs/{id}/directory")
  @Produces(MediaType.APPLICATION_JSON)
  @Override
  public Response getDirectoryItems(@PathParam("id") String configId,
                                    @QueryParam("pageStart") String pageStart,
                                    @QueryParam("limit") Integer limit,
                                    @QueryParam("maxWaitTimeMs") @DefaultValue("180000") Integer maxWaitTimeMs,
                                    @QueryParam("path") String path) throws RESTError {
    // setLimit takes a primitive, so limit must be supplied. A missing limit is null and fails
    // when unboxed. maxWaitTimeMs defaults to 180000 ms, which is 3 minutes.
    ApiProtos.GetDirectoryItemsReq.Builder requestBuilder = ApiProtos.GetDirectoryItemsReq.newBuilder()
                                                                                           .setConfigId(configId)
                                                                                           .setLimit(limit)
                                                                                           .setMaxWaitTimeMs(
                                                                                               maxWaitTimeMs);
    // An empty pageStart or path is treated the same as an absent one and left unset.
    if (!Strings.isNullOrEmpty(pageStart)) {
      requestBuilder.setPageStart(pageStart);
    }
    if (!Strings.isNullOrEmpty(path)) {
      requestBuilder.setPath(path);
    }
    ApiProtos.GetDirectoryItemsReq request = requestBuilder.build();
    ApiProtos.GetDirectoryItemsRes response =
        channelWrapper.withDefaultChannel(ch -> connectorService(ch).getDirectoryItems(request));

    return Response.ok().entity(directoryListings.processDirectoryItems(response)).build();
  }

  /**
   * Gets, if available, content result of a connector job after it
   * had gone through the pipeline.
   *
   * @param configId config id
   * @param limit result limit
   * @param waitSec results wait time
   * @param refresh is refresh allowed.
   * @param maxFieldLength max field length to return
   * @param excludeBinaryFields exclude any binary fields
   * @param pipelineId pipeline id
   * @param parserId parser id
   * @param requestParams request parameters.
   * @return JSON array of content query results.
   * @throws RESTError if there's a problem with the response.
   */
  @GET
  @Path("content/{id}/pipeline")
  @Produces(MediaType.APPLICATION_JSON)
  @Override
  public Response getPipelineResults(@PathParam("id") String configId,
                                     @QueryParam("limit") @DefaultValue("5") Integer limit,
                                     @QueryParam("wait") @DefaultValue("30") Integer waitSec,
                                     @QueryParam("refresh") @DefaultValue("true") Boolean refresh,
                                     @QueryParam("maxFieldLength") @DefaultValue("1024") Integer maxFieldLength,
                                     @QueryParam("excludeBinaryFields") Boolean excludeBinaryFields,
                                     @QueryParam("pipelineId") String pipelineId,
                                     @QueryParam("parserId") String parserId,
                                     @Context RequestParams requestParams)
      throws RESTError {

    // These fallbacks repeat the @DefaultValue values for callers that pass null directly.
    // excludeBinaryFields has no @DefaultValue, so an absent parameter becomes true here.
    ContentApiProtos.PipelineReq.Builder requestBuilder = ContentApiProtos.PipelineReq.newBuilder()
        .setConfigId(configId)
        .setLimit(Optional.ofNullable(limit).orElse(5))
        .setWaitSec(Optional.ofNullable(waitSec).orElse(30))
        .setRefresh(Optional.ofNullable(refresh).orElse(true))
        .setMaxFieldLength(Optional.ofNullable(maxFieldLength).orElse(1024))
        .setExcludeBinaryFields(Optional.ofNullable(excludeBinaryFields).orElse(true));
    // An empty parserId or pipelineId is left unset, the same as a missing one.
    if (!Strings.isNullOrEmpty(parserId)) {
      requestBuilder = requestBuilder.setParserId(parserId);
    }
    if (!Strings.isNullOrEmpty(pipelineId)) {
      requestBuilder = requestBuilder.setPipelineId(pipelineId);
    }
    ContentApiProtos.PipelineReq request = requestBuilder.build();
    // Content results use the channel chosen by the config id, like start, stop and status.
    ContentApiProtos.PipelineRes response =
        channelWrapper.withJobStatefulChannel(request.getConfigId(), (channel) -> contentService(channel).getPipelineResults(request));

    try {
      // A failure while converting the content reply becomes 500 with General.
      return Response.ok(content.processContentResponse(response), MediaType.APPLICATION_JSON).build();
    } catch (IOException e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
  }


  /**
   * Overridden only to expose the inherited status as GET service/status.
   */
  @Override
  @GET
  @Path("service/status")
  @Produces(MediaType.APPLICATION_JSON)
  public ServiceStatus createServiceStatus() {
    return super.createServiceStatus();
  }


  /**
   * Reads each job's status one by one before deciding. One failing status call aborts the whole
   * removal before any job is stopped.
   */
  private boolean stopVariousJobs(List<String> configIds, boolean force)
      throws RESTError {
    List<Map<String, Object>> jobStatusList = new ArrayList<>();
    for (String dsId : configIds) {
      jobStatusList.add((Map<String, Object>) getJobStatus(dsId).getEntity());
    }
    return this.jobs.stopVariousJobsIfActive(jobStatusList, force);
  }

  /**
   * A new blocking stub is made for each call, on the channel the wrapper supplies.
   */
  private BlobPluginServiceGrpc.BlobPluginServiceBlockingStub pluginService(Channel channel) {
    return BlobPluginServiceGrpc.newBlockingStub(channel);
  }

  private ConnectorApiServiceGrpc.ConnectorApiServiceBlockingStub connectorService(Channel channel) {
    return ConnectorApiServiceGrpc.newBlockingStub(channel);
  }

  private JobsApiServiceGrpc.JobsApiServiceBlockingStub jobsService(Channel channel) {
    return JobsApiServiceGrpc.newBlockingStub(channel);
  }

  private ContentApiServiceGrpc.ContentApiServiceBlockingStub contentService(Channel channel) {
    return ContentApiServiceGrpc.newBlockingStub(channel);
  }

}
