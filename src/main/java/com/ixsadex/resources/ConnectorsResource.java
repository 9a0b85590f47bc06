/*
 * Serves a JAX-RS REST API under /connectors in front of two connector back ends, one reached
 * through the V3 client and one through the V4 client. Many endpoints first ask ConnectorVersion
 * which back end owns a connector name or datasource id. They then forward the call to that client
 * with the request's query parameters, and use V4Helper to turn a V4 Response entity into a
 * datasource-shaped map. Listing and security-filter endpoints call both back ends and combine the
 * results, through ConnectorsResourceMerger or by putting V3 entries before V4 ones.
 * ConnectorsLicenseValidator guards several datasource operations and filters listings,
 * buildResponse serializes results to JSON, and a version switch that returns from neither branch
 * ends in a 404 RESTError.
 */
package com.ixsadex.resources;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.ixsadex.apollo.client.resources.ConnectorsClientResource;
import com.ixsadex.apollo.client.resources.ConnectorsClientResourceV3;
import com.ixsadex.apollo.client.resources.ConnectorsClientResourceV4;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.common.ConnectorVersion;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.V4Helper;
import com.ixsadex.apollo.common.client.FusionResourceClientV3;
import com.ixsadex.apollo.common.client.FusionResourceClientV4;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.v3Helper;
import com.ixsadex.apollo.component.LicenseComponent;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.rest.ServiceStatus;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.validator.ConnectorsLicenseValidator;
import com.ixsadex.connectors.ConnectorsConstants;
import com.ixsadex.connectors.DatasourceValidationException;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.DirectoryItemResults;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.models.PluginInstallActionStatus;
import com.ixsadex.connectors.models.Resource;
import com.ixsadex.connectors.responses.ConnectorInfoResponse;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;
import com.ixsadex.resources.helpers.ConnectorsResourceMerger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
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

import org.codehaus.jackson.map.ObjectMapper;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each public endpoint forwards to a back-end client by passing a lambda that casts the client to
 * the V3 or V4 client-resource interface. The request-scoped uriInfo must be populated before any
 * endpoint runs, because every forwarded call reads its parameters from it.
 */
@ServiceName("connectors")
@Path("/connectors")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ConnectorsResource extends AbstractResource implements ConnectorsClientResource {

  private static final Logger logger = LoggerFactory.getLogger(ConnectorsResource.class);
  @Context
  private UriInfo uriInfo;

  /**
   * Used through get, which returns an Optional<Response>. Callers read the entity only when the
   * Optional is present and treat an empty result as "not handled by V4".
   */
  private final FusionResourceClientV4 v4Client;
  /**
   * Used through two styles: get returns an Optional of the typed result, and getUnchecked returns
   * the typed result directly. run is used for calls with no result.
   */
  private final FusionResourceClientV3 v3Client;
  /**
   * Handles the JSON conversions done in this class: serializing responses, turning DataSource
   * beans into Maps for the license check, and parsing request bodies.
   */
  private final ObjectMapper objectMapper;
  private final ConnectorsLicenseValidator licenseValidation;

  /**
   * The license validator is built here from the injected LicenseComponent rather than injected
   * itself, so each resource instance owns its own validator.
   */
  @Inject
  public ConnectorsResource(ServiceInstanceFactory serviceFactory,
                            FusionResourceClientV4 v4Client,
                            FusionResourceClientV3 v3Client,
                            ObjectMapper objectMapper,
                            LicenseComponent licenseComponent) {
    super(serviceFactory);
    this.v4Client = v4Client;
    this.v3Client = v3Client;
    this.objectMapper = objectMapper;
    this.licenseValidation = new ConnectorsLicenseValidator(licenseComponent);
  }

  /**
   * Lets tests supply a UriInfo without a JAX-RS runtime. Without it, any endpoint would
   * dereference a null uriInfo when it builds the forwarded parameters.
   */
  @VisibleForTesting
  protected void setUriInfo(UriInfo uriInfo) {
    this.uriInfo = uriInfo;
  }

  /**
   * A String is treated as JSON that is already serialized and is sent as-is. Any other value,
   * including null, goes through Jackson. For example, the String {"a":1} is sent unchanged rather
   * than quoted, and a null value becomes the body null.
   */
  private Response objectToResponse(Object object) throws IOException {
    String value;
    if (!(object instanceof String)) {
      value = objectMapper.writeValueAsString(object);
    } else {
      value = (String) object;
    }

    return Response.ok(value, MediaType.APPLICATION_JSON).build();
  }

  /**
   * Narrows the IOException from serialization into a 500 RESTError tagged Errors.JsonMapping, so
   * endpoints only need to declare RESTError.
   */
  private Response buildResponse(Object value) throws RESTError {
    try {
      return objectToResponse(value);
    } catch (IOException e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.JsonMapping, e);
    }
  }

  /**
   * Legacy listing served by the V3 back end alone. It returns the set directly and lets JAX-RS
   * serialize it, rather than going through buildResponse.
   */
  @Deprecated
  @GET
  @Produces({MediaType.APPLICATION_JSON})
  public Set<String> getConnectorTypes0() throws RESTError {
    return v3Client.getUnchecked(uriInfo.getQueryParameters(),
            client -> ((ConnectorsClientResourceV3)client).getConnectorTypes0());
  }

  /**
   * Combines connector types from both back ends. V4 connector infos are read first, and the V3
   * types are then fetched inline as the merger's first argument.
   */
  @GET
  @Path("plugins")
  public Response getConnectorTypes() throws RESTError {
    Optional<Response> v4Response = v4Client.get(uriInfo.getQueryParameters(),
            client -> ((ConnectorsClientResourceV4)client).getConnectorInfos());

    // The empty default keeps the merge working when V4 yields no response, so the result then
    // holds only the V3 types.
    List<ConnectorInfoResponse> pluginsByCategories = Collections.emptyList();
    if (v4Response.isPresent()) {
      pluginsByCategories = v4Response.get().readEntity(ConnectorsConstants.CONN_INFO_TYPE);
    }

    // The V3 call uses getUnchecked, so this endpoint depends on the V3 back end answering, while
    // V4 is optional.
    return buildResponse(ConnectorsResourceMerger.mergeConnectorTypes(
            v3Client.getUnchecked(uriInfo.getQueryParameters(),
                    client -> ((ConnectorsClientResourceV3)client).getConnectorTypes()),
            pluginsByCategories
    ));
  }

  /**
   * Follows the same pattern as getConnectorTypes, but the merge groups the result by category. V4
   * is again optional and V3 is required.
   */
  @GET
  @Path("pluginsByCategory")
  public Response getConnectorTypesByCategory() throws RESTError {
    Optional<Response> v4Response = v4Client.get(uriInfo.getQueryParameters(),
            client -> ((ConnectorsClientResourceV4)client).getConnectorInfos());

    List<ConnectorInfoResponse> pluginsByCategories = Collections.emptyList();
    if (v4Response.isPresent()) {
      pluginsByCategories = v4Response.get().readEntity(ConnectorsConstants.CONN_INFO_TYPE);
    }

    return buildResponse(ConnectorsResourceMerger.mergeConnectorTypesByCategory(
            v3Client.getUnchecked(uriInfo.getQueryParameters(),
                    client -> ((ConnectorsClientResourceV3)client).getConnectorTypesByCategory()),
            pluginsByCategories
    ));
  }

  /**
   * The version query parameter picks the back end. The V4 path needs a blobName to locate the
   * plugin source, while the V3 path needs only the connector name.
   */
  @PUT
  @Path("plugins/{connectorName}/source")
  @Produces(MediaType.APPLICATION_JSON)
  public Response installOrUpdatePlugin(@PathParam("connectorName") String connectorName,
                                        @QueryParam("blobName") String blobName,
                                        @QueryParam("version") String version)
  {
    logger.info("PUT plugins/{}/source?version={}&blobName={}", connectorName, version, blobName);
    // Any version other than V4 takes the default branch and goes to V3. On either side a
    // RESTError is logged and the request ends in 500.
    switch(ConnectorVersion.getVersion(version)) {
      case V4:
        // A null or empty blobName on the V4 path is answered with 204 before any back-end call is
        // made.
        if(Strings.isNullOrEmpty(blobName)) {
          return Response.noContent().build();
        }
        try {
          Optional<Response> v4Response = v4Client.get(uriInfo.getQueryParameters(),
                  client -> ((ConnectorsClientResourceV4)client).installOrUpdatePlugin(connectorName, blobName));
          // An empty Optional from V4 is also answered with 204 rather than an error.
          if(!v4Response.isPresent()) {
            return Response.noContent().build();
          }
          // The V4 entity is read as a raw List and reserialized, so its element shape is passed
          // through untouched.
          return buildResponse(v4Response.get().readEntity(List.class));
        } catch (RESTError e) {
          logger.error("Error while uninstallPlugin (V4)", e);
          return Response.serverError().build();
        }
      default:
        try {
          List<PluginInstallActionStatus> response = v3Client.getUnchecked(
                  uriInfo.getQueryParameters(),
                  client -> ((ConnectorsClientResourceV3)client).installOrUpdatePlugin(connectorName));

          return buildResponse(response);
        } catch (RESTError e) {
          logger.error("An error while building the Response", e);
          return Response.serverError().build();
        }
    }
  }


  /**
   * Routes by version the same way as installOrUpdatePlugin. Here a caught RESTError only breaks
   * out of the switch, so both failure paths end in the 204 below rather than a 500.
   */
  @DELETE
  @Path("plugins/{connectorName}/source")
  @Produces(MediaType.APPLICATION_JSON)
  public Response uninstallPlugin(@PathParam("connectorName") String connectorName,
                                  @QueryParam("blobName") String blobName,
                                  @QueryParam("version") String version)
  {
    logger.info("DELETE plugins/{}/source?version={}&blobName={}", connectorName, version, blobName);
    switch(ConnectorVersion.getVersion(version)) {
      case V4:
        // Without a blobName the V4 uninstall is skipped and 204 is returned.
        if(Strings.isNullOrEmpty(blobName)) {
          return Response.noContent().build();
        }
        try {
          Optional<Response> v4Response = v4Client.get(uriInfo.getQueryParameters(),
                  client -> ((ConnectorsClientResourceV4)client).uninstallPlugin(connectorName, blobName));
          if(!v4Response.isPresent()) {
            return Response.noContent().build();
          }
          return buildResponse(v4Response.get().readEntity(List.class));
        } catch (RESTError e) {
          logger.error("Error while uninstallPlugin (V4)", e);
        }
        break;
      default:
        try {
          List<PluginInstallActionStatus> response = v3Client.getUnchecked(
                  uriInfo.getQueryParameters(),
                  client -> ((ConnectorsClientResourceV3)client).uninstallPlugin(connectorName));

          return buildResponse(response);
        } catch (RESTError e) {
          logger.error("An error while building the Response", e);
        }
        break;
    }

    // Reached after a logged RESTError on either branch. A successful call has already returned,
    // so a 204 here can mean a failed uninstall.
    return Response.noContent().build();
  }

  /**
   * Legacy V3-only call that returns the spec names as a Set serialized by JAX-RS.
   */
  @Deprecated
  @GET
  @Path("plugins/{connector}")
  public Set<String> getConnectorSpecs0(@PathParam("connector") String connector) throws RESTError {
    return v3Client.getUnchecked(uriInfo.getQueryParameters(),
            client -> ((ConnectorsClientResourceV3)client).getConnectorSpecs0(connector));
  }

  /**
   * checkVersion decides the back end from the connector name alone, without asking either client.
   */
  @GET
  @Path("plugins/{connector}/types")
  public Response getConnectorSchemaTypes(@PathParam("connector") String connector)
          throws RESTError {
    switch(ConnectorVersion.checkVersion(connector)) {
      case V4:
        // V4 has no separate list of schema types, so the connector's own info is fetched and its
        // name stands in as the one type.
        Optional<Response> v4Response = v4Client.get(uriInfo.getQueryParameters(),
                client -> ((ConnectorsClientResourceV4)client).getConnectorInfo(connector));

        if(v4Response.isPresent()) {
          ConnectorInfoResponse connectorInfoResponse = v4Response.get()
                  .readEntity(ConnectorInfoResponse.class);
          // Builds a one-element set with double-brace initialization, which creates an anonymous
          // HashSet subclass. For example, a V4 connector named web yields the set [web].
          return buildResponse(new HashSet<String>() {{
            add(connectorInfoResponse.getName());
          }});
        }
        // Reached when V4 returned nothing. It falls out of the switch to the 404 below.
        break;
      case V3:
        Set<String> v3Response = v3Client.getUnchecked(uriInfo.getQueryParameters(),
                client -> ((ConnectorsClientResourceV3)client).getConnectorSchemaTypes(connector));
        return buildResponse(v3Response);
      // Only logs and then falls through to the shared 404. Enum values with no case here also
      // reach that 404.
      case UNKNOWN:
        logger.warn("Connector type '{}' was not found", connector);
    }
    throw new RESTError(Response.Status.NOT_FOUND, Errors.NoResponse,
            String.format("Connector type '%s' was not found", connector));
  }

  /**
   * The type path segment is used only on the V3 path. For V4 the schema is built from the
   * connector info, whatever type was requested.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("plugins/{connector}/types/{type}")
  public Response getConnectorSchemaType(@PathParam("connector") String connector,
                                         @PathParam("type") String type)
          throws RESTError
  {
    switch(ConnectorVersion.checkVersion(connector)) {
      case V4:
        Optional<Response> v4Response = v4Client.get(uriInfo.getQueryParameters(),
                client -> ((ConnectorsClientResourceV4)client).getConnectorInfo(connector));

        if(v4Response.isPresent()) {
          ConnectorInfoResponse connectorInfoResponse = v4Response.get()
                  .readEntity(ConnectorInfoResponse.class);
          // V4Helper turns the connector info into the V3-style datasource schema shape that
          // callers of this endpoint expect.
          return buildResponse(V4Helper.v4InfoResponseToDataSourceSchema(connectorInfoResponse));
        }
        break;
      case V3:
        // V3 returns the schema as a String, which buildResponse sends unchanged as JSON.
        String v3Response = v3Client.getUnchecked(uriInfo.getQueryParameters(),
                client -> ((ConnectorsClientResourceV3)client).getConnectorSchemaType(connector, type));
        return buildResponse(v3Response);
      case UNKNOWN:
        logger.warn("Connector type '{}'/'{}' was not found", connector, type);
    }
    throw new RESTError(Response.Status.NOT_FOUND, Errors.NoResponse,
            String.format("Connector type '%s'/'%s' was not found", connector, type));
  }

  /**
   * Legacy V3-only call with no result. JAX-RS answers a void method with 204.
   */
  @PUT
  @Deprecated
  @Path("plugins/{connector}")
  public void setClosing(@PathParam("connector") String connector,
                         @QueryParam("collection") String collection,
                         @QueryParam("close") boolean close)
          throws RESTError
  {
    v3Client.run(uriInfo.getQueryParameters(),
            client -> ((ConnectorsClientResourceV3)client).setClosing(connector, collection, close));
  }

  /**
   * V3-only. V4 connectors are not consulted, so a V4 name goes to the V3 back end unchanged.
   */
  @PUT
  @Path("plugins/{connector}/state")
  public Map<String, Object> reset(@PathParam("connector") String connector,
                                   @QueryParam("collection") String collection)
          throws RESTError
  {
    return v3Client.getUnchecked(uriInfo.getQueryParameters(),
            client -> ((ConnectorsClientResourceV3)client).reset(connector, collection));
  }

  /**
   * Unlike most lookups, this uses the five-argument getVersion, which also returns the resolved
   * datasource in its wrapper so the license check can run before any job starts.
   */
  @POST
  @Path("jobs/{id}")
  public Response startJob(@PathParam("id") String dsId)
          throws RESTError
  {
    // The path parameters are passed to the version lookup here, whereas the V3 job call below
    // gets the query parameters.
    ConnectorVersion.ConnectorVersionWrapper configVersion =
            ConnectorVersion.getVersion(v3Client, v4Client, uriInfo.getPathParameters(), dsId, true);

    // The return value is not used. The check affects the request only through a RESTError it may
    // throw, which stops the job from starting.
    licenseValidation.isLicensed(configVersion.getDataSource(), true);

    switch (configVersion.getVersion()) {
      case V4:
        // V4 jobs are not started here. The break leads to the 404 below, so clients are pointed
        // elsewhere only by this log line.
        logger.warn("This Connector Job must be managed using Fusion /jobs API");
        break;
      case V3:
        if(logger.isDebugEnabled()) {
          logger.debug("starting V3 job {}", dsId);
        }
        JobStatus jobStatus = v3Client.getUnchecked(uriInfo.getQueryParameters(),
                client -> ((ConnectorsClientResourceV3)client).startJob(dsId));
        return buildResponse(jobStatus);
      case UNKNOWN:
        logger.warn("The job '{}' was not found", dsId);
    }
    throw new RESTError(Response.Status.NOT_FOUND, Errors.NoResponse,
            String.format("The job '%s' was not found", dsId));

  }

  /**
   * A connector value that ConnectorVersion classifies as All is listed through the V3 back end
   * together with the V3 case.
   */
  @GET
  @Path("jobs")
  public Response listJobs(@QueryParam("connector") String connector) throws RESTError {
    switch(ConnectorVersion.checkVersion(connector)) {
      case V4:
        logger.warn("This Connector Job must be managed using Fusion /jobs API");
        break;
      case All:
      case V3:
        List<JobStatus> jobStatusList = v3Client.getUnchecked(uriInfo.getQueryParameters(),
                client -> ((ConnectorsClientResourceV3)client).listJobs(connector));
        return buildResponse(jobStatusList);
      case UNKNOWN:
        logger.warn("Connector type '{}' was not found", connector);
    }
    throw new RESTError(Response.Status.NOT_FOUND, Errors.NoResponse,
            String.format("Connector type '%s' was not found", connector));
  }

  /**
   * The id is first tried as a V3 job id. Only if V3 has no status is it resolved as a datasource
   * id to decide between V4 and not found.
   */
  @GET
  @Path("jobs/{id}")
  public Response getJobStatus(@PathParam("id") String jobId) throws RESTError {
    // First check v3 Job Api.
    Optional<JobStatus> status = v3Client.get(uriInfo.getQueryParameters(),
            client -> ((ConnectorsClientResourceV3)client).getJobStatus(jobId));
    if (status.isPresent()) {
      return buildResponse(status.get());
    }

    // The job was not found on the V3 API, check whether it's a V4 one.
    switch(ConnectorVersion.getVersion(v3Client, v4Client, uriInfo.getQueryParameters(), jobId)) {
      case V4:
        logger.warn("This Connector Job must be managed using Fusion /jobs API");
        break;
      case V3:
        if(!status.isPresent()) {
          return buildResponse(null);
        }
        return buildResponse(status.get());
      case UNKNOWN:
        logger.warn("Datasource '{}' not found", jobId);
    }
    // Logged on every path that reaches the 404: the V4 break, UNKNOWN, and any other enum value.
    logger.warn("The job '{}' was not found", jobId);
    throw new RESTError(Response.Status.NOT_FOUND, Errors.NoResponse,
            String.format("The job '%s' was not found", jobId));
  }

  /**
   * V3-only pipeline statistics. A V4 job id is forwarded to V3 unchanged.
   */
  @GET
  @Path("jobs/{id}/pipeline")
  public Map<String, Object> getPipelineStats(@PathParam("id") String jobId)
          throws RESTError
  {
    return v3Client.getUnchecked(uriInfo.getQueryParameters(),
            client -> ((ConnectorsClientResourceV3)client).getPipelineStats(jobId));
  }

  /**
   * Only V3 jobs can be stopped here. The status lookup serves as an existence check, so an id
   * unknown to V3 gets a 404 without a stop request being sent.
   */
  @DELETE
  @Path("jobs/{id}")
  public boolean stopJob(@PathParam("id") String jobId, @QueryParam("abort") boolean abort,
                         @QueryParam("wait_time") long waitTime) throws RESTError {
    Optional<JobStatus> jobStatus = v3Client.get(uriInfo.getQueryParameters(),
            client -> ((ConnectorsClientResourceV3)client).getJobStatus(jobId));
    if(jobStatus.isPresent()) {
      logger.debug("stopping V3 job {}", jobId);
      // abort and waitTime are passed through. As primitives, they default to false and 0 when the
      // query omits them.
      return v3Client.getUnchecked(uriInfo.getQueryParameters(),
              client -> ((ConnectorsClientResourceV3)client).stopJob(jobId, abort, waitTime));
    }

    throw new RESTError(Response.Status.NOT_FOUND, Errors.NoResponse,
            String.format("The job '%s' not found", jobId));
  }

  //noinspection Deprecated
  @DELETE
  @Path("jobs")
  public Response finishAllJobs(@QueryParam("connector") String connector,
                                @QueryParam("collection") String collection,
                                @QueryParam("abort") boolean abort,
                                @QueryParam("wait_time") long wait)
          throws RESTError
  {
    // V3-only bulk stop. The wait_time parameter maps to wait and defaults to 0 when absent.
    List<com.ixsadex.connectors.Error> errorList = v3Client.getUnchecked(uriInfo.getQueryParameters(),
            client -> ((ConnectorsClientResourceV3)client).finishAllJobs(connector, collection, abort, wait));
    // The typed error list is converted into plain maps and lists before serialization, so the
    // JSON comes from the generic form of each Error.
    List response = objectMapper.convertValue(errorList, List.class);
    return buildResponse(response);
  }

  /**
   * The body is tried as a V3 datasource first, and only a body that is not one is treated as a V4
   * connector config. So a body accepted by both parsers always goes to V3.
   */
  @POST
  @Path("datasources")
  public Response addDataSource(String requestBody,
                                @DefaultValue("true") @QueryParam("validate") boolean validate)
          throws RESTError
  {
    // An empty Optional from toV3DataSource is the signal that the body should be handled as V4.
    Optional<DataSource> v3DataSource = v3Helper.toV3DataSource(requestBody);

    // 1. Check if it's a classic connector
    if(v3DataSource.isPresent()) {
      // The DataSource bean is converted into a Map because the validator works on map-shaped
      // datasources. It runs before the add, so an unlicensed request adds nothing.
      licenseValidation.isLicensed(objectMapper.convertValue(v3DataSource.get(), Map.class), true);

      DataSource datasource = v3Client.getUnchecked(uriInfo.getQueryParameters(),
              client -> ((ConnectorsClientResourceV3)client).addDataSource(v3DataSource.get(), validate));
      return buildResponse(datasource);
    }

    // 2. Check if it's a V4 connector
    try {
      // Rewrites the datasource-style request body into the V4 config format. The rewritten body
      // is used both for the license check and for the V4 call.
      String updatedRequestBody = V4Helper.datasourceRequestToConfigRequest(requestBody);
      Map<String, Object> v4DataSource = objectMapper.readValue(updatedRequestBody, Map.class);
      // The license check is given the datasource-shaped view of the config, matching the map form
      // used for V3 above.
      licenseValidation.isLicensed(V4Helper.v4ConnectorConfigToDataSource(v4DataSource), true);

      Optional<Response> v4Response = v4Client.get(uriInfo.getQueryParameters(),
              client -> ((ConnectorsClientResourceV4)client).addConnectorConfig(updatedRequestBody, false));
      if(v4Response.isPresent()) {
        // The V4 reply is converted back into the datasource shape, so both paths return the same
        // kind of object.
        Map<String, Object> dataSource = V4Helper.v4ConnectorConfigToDataSource(v4Response.get().readEntity(Map.class));
        return buildResponse(dataSource);
      }
    }
    catch (RuntimeException | IOException e) {
      // Catches RuntimeException and IOException from the body rewrite, the JSON parse and the
      // conversions, and turns them all into a 500 tagged JsonMapping.
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.JsonMapping, e);
    }
    // 3. The datasource was not added.
    throw new RESTError(Response.Status.BAD_REQUEST, Errors.NoResponse, "The Datasource was not added");
  }

  /**
   * Resolves the id across both back ends, fetches it from the owner, and returns the datasource
   * only if the license check throws nothing. In both cases the check runs after the fetch.
   */
  @GET
  @Path("datasources/{id}")
  public Response getDataSource(@PathParam("id") String dsId)
          throws RESTError {
    switch(ConnectorVersion.getVersion(v3Client, v4Client, uriInfo.getQueryParameters(), dsId)) {
      case V4:
        Optional<Response> response = v4Client.get(uriInfo.getQueryParameters(),
                client -> ((ConnectorsClientResourceV4)client).getConnectorConfig(dsId));

        if(response.isPresent()) {
          try {
            // The V4 config is reshaped into the V3 datasource map before the license check, so
            // the validator sees one format. A RuntimeException from that reshaping becomes a 500.
            Map<String, Object> v4DataSource = V4Helper.v4ConnectorConfigToDataSource(response.get().readEntity(Map.class));
            licenseValidation.isLicensed(v4DataSource, true);
            return buildResponse(v4DataSource);
          } catch (RuntimeException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.JsonMapping, e);
          }
        }
        break;
      case V3:
        Optional<DataSource> v3DataSource = v3Client.get(uriInfo.getQueryParameters(),
                client -> ((ConnectorsClientResourceV3)client).getDataSource(dsId));

        if(v3DataSource.isPresent()) {
          // The V3 bean is converted into a Map both for the validator and so the response has the
          // same map shape as the V4 branch.
          Map<String, Object> dataSourceMap = objectMapper.convertValue(v3DataSource.get(), Map.class);
          licenseValidation.isLicensed(dataSourceMap, true);
          return buildResponse(dataSourceMap);
        }
        break;
      // This case shares its line with the log call and has no break, so it falls out of the
      // switch into the 404.
      case UNKNOWN: logger.warn("Datasource '{}' not found", dsId);
    }

    throw new RESTError(Response.Status.NOT_FOUND, Errors.NoResponse,
            String.format("Datasource '%s' not found", dsId));
  }

  /**
   * Concatenates the licensed V3 and V4 datasources for the collection, V3 first. A datasource
   * that fails its license check is left out rather than failing the request.
   */
  @GET
  @Path("datasources")
  public Response getDataSources(@QueryParam("collection") String collection)
          throws RESTError
  {
    return buildResponse(getAllDataSources(collection));
  }

  /**
   * The license check runs on the resolved datasource before any removal, and a RESTError from it
   * aborts the call.
   */
  @DELETE
  @Path("datasources/{id}")
  public void removeDataSource(@PathParam("id") String dsId, @QueryParam("force") boolean force,
                               @QueryParam("remove_output") boolean removeOutput) throws RESTError {
    ConnectorVersion.ConnectorVersionWrapper configVersion =
            ConnectorVersion.getVersion(v3Client, v4Client, uriInfo.getQueryParameters(), dsId, true);

    licenseValidation.isLicensed(configVersion.getDataSource(), true);

    switch(configVersion.getVersion()) {
      case V4:
        // The V4 removal goes through get, and its Optional result is discarded, so an empty V4
        // reply still returns normally.
        v4Client.get(uriInfo.getQueryParameters(),
                client -> ((ConnectorsClientResourceV4)client).removeConnectorConfig(dsId, force, removeOutput));
        return;
      case V3:
        v3Client.run(uriInfo.getQueryParameters(),
                client -> ((ConnectorsClientResourceV3)client).removeDataSource(dsId, force, removeOutput));
        return;
      case UNKNOWN: logger.warn("Datasource '{}' not found", dsId);
    }
    throw new RESTError(Response.Status.NOT_FOUND, Errors.NoResponse,
            String.format("Datasource '%s' not found", dsId));
  }

  /**
   * V4 bodies are rewritten into the config format and return a datasource map. V3 bodies are
   * parsed into a DataSource and return the Boolean from the V3 update. validate applies only to
   * V3.
   */
  @PUT
  @Path("datasources/{id}")
  public Response updateDataSource(@PathParam("id") String dsId, String requestBody,
                                   @DefaultValue("true") @QueryParam("validate") boolean validate)
          throws DatasourceValidationException, RESTError
  {
    ConnectorVersion.ConnectorVersionWrapper version =
            ConnectorVersion.getVersion(v3Client, v4Client, uriInfo.getQueryParameters(), dsId, true);

    licenseValidation.isLicensed(version.getDataSource(), true);

    switch(version.getVersion()) {
      case V4:
        try {
          // An IOException from this rewrite becomes a 500 JsonMapping. RuntimeExceptions are not
          // caught on this path.
          String updatedRequestBody = V4Helper.datasourceRequestToConfigRequest(requestBody);
          Optional<Response> v4Response = v4Client.get(uriInfo.getQueryParameters(),
                  client -> ((ConnectorsClientResourceV4)client).updateConnectorConfig(dsId, updatedRequestBody));

          if(v4Response.isPresent()) {
            Map<String, Object> dataSource = V4Helper.v4ConnectorConfigToDataSource(v4Response.get().readEntity(Map.class));
            return buildResponse(dataSource);
          }
        } catch (IOException e) {
          throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.JsonMapping, e);
        }
        // Reached when V4 returned no response. The break then leads to the 404 below.
        logger.warn("Datasource '{}' not found", dsId);
        break;
      case V3:
        try {
          // A body that does not bind to DataSource throws here and is handled by the catch below.
          // Unless its cause is one of the two validation types, it becomes a 500 with
          // Errors.General.
          DataSource ds = objectMapper.readValue(requestBody, DataSource.class);
          Boolean wasUpdated = v3Client.getUnchecked(uriInfo.getQueryParameters(),
                  client -> ((ConnectorsClientResourceV3)client).updateDataSource(dsId, ds, validate));
          return buildResponse(wasUpdated);
        } catch (Throwable e) {
          // The V3 call wraps its failures. DatasourceValidationException and RESTValidationError
          // are taken from the cause and rethrown as themselves, so the caller gets the validation
          // error and not a generic 500. A RESTError keeps its own status. Anything else becomes a
          // 500 with Errors.General.
          if (e.getCause() instanceof DatasourceValidationException) {
            throw (DatasourceValidationException) e.getCause();
          } else if (e.getCause() instanceof RESTValidationError) {
            throw (RESTValidationError) e.getCause();
          } else if (e instanceof RESTError) {
            throw (RESTError) e;
          } else {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
          }
        }
      // The V3 case always returns or throws, so execution never falls into this case from above.
      case UNKNOWN: logger.warn("Datasource '{}' not found", dsId);
    }
    throw new RESTError(Response.Status.NOT_FOUND, Errors.NoResponse,
            String.format("Datasource '%s' not found", dsId));
  }

  /**
   * Document sampling is only available for V3. A V4 datasource gets a 405 that names the
   * pipeline-debug endpoint, and any other id gets a 404.
   */
  @GET
  @Path("datasources/{id}/sample")
  @Produces(MediaType.APPLICATION_JSON)
  public Response datasourceDocsSample(@PathParam("id") String dsId,
                                       @QueryParam("limit") Integer limit,
                                       @QueryParam("wait") Integer waitSec,
                                       @QueryParam("refresh") Boolean refresh,
                                       @QueryParam("maxFieldLength") @DefaultValue("1024") Integer maxFieldLength,
                                       @QueryParam("excludeBinaryFields") Boolean excludeBinaryFields)
          throws RESTError
  {
    switch(ConnectorVersion.getVersion(v3Client, v4Client, uriInfo.getQueryParameters(), dsId)) {
      case V4:
        // A deliberate 405 rather than a 404, because the datasource exists but belongs to V4.
        throw new RESTError(Response.Status.METHOD_NOT_ALLOWED, Errors.NoResponse,
                String.format("Action not supported, Please try 'GET datasources/%s/sample/pipeline-debug' instead ", dsId));
      case V3:
        List<PipelineDocument> pipelineDocuments = v3Client.getUnchecked(uriInfo.getQueryParameters(),
                client -> ((ConnectorsClientResourceV3)client).datasourceDocsSample(dsId, limit, waitSec, refresh,
                maxFieldLength, excludeBinaryFields));
        return buildResponse(pipelineDocuments);
      case UNKNOWN:
        logger.warn("Datasource '{}' not found", dsId);
    }
    throw new RESTError(Response.Status.NOT_FOUND, Errors.NoResponse,
            String.format("Datasource '%s' not found", dsId));
  }

  /**
   * The pipeline-debug form of sampling is available for both back ends. The RequestParams context
   * object is passed as the last argument of either call.
   */
  @GET
  @Path("datasources/{id}/sample/pipeline-debug")
  @Produces(MediaType.APPLICATION_JSON)
  public Response datasourceDocsSamplePipelineDebug(@PathParam("id") String dsId,
                                                    @QueryParam("limit") Integer limit,
                                                    @QueryParam("wait") Integer waitSec,
                                                    @QueryParam("refresh") Boolean refresh,
                                                    @QueryParam("maxFieldLength") @DefaultValue("1024") Integer maxFieldLength,
                                                    @QueryParam("excludeBinaryFields") Boolean excludeBinaryFields,
                                                    @QueryParam("pipeline") String pipelineId,
                                                    @QueryParam("parserId") String parserId,
                                                    @Context RequestParams params)
          throws RESTError
  {
    switch(ConnectorVersion.getVersion(v3Client, v4Client, uriInfo.getQueryParameters(), dsId)) {
      case V4:
        Optional<Response> v4Response = v4Client.get(uriInfo.getQueryParameters(),
                client -> ((ConnectorsClientResourceV4)client).datasourceDocsSamplePipelineDebug(dsId, limit, waitSec, refresh,
                maxFieldLength, excludeBinaryFields, pipelineId, parserId, params));

        if(v4Response.isPresent()) {
          // The V4 result is read as a generic Map and reserialized, so fields unknown to this
          // class pass through.
          return buildResponse(v4Response.get().readEntity(Map.class));
        }
        break;
      case V3:
        // V3 returns a typed debug response, which buildResponse serializes with Jackson.
        IndexPipelineClientResource.IndexPipelineDebugResponse responseV3 = v3Client.getUnchecked(uriInfo.getQueryParameters(),
                client -> ((ConnectorsClientResourceV3)client).datasourceDocsSamplePipelineDebug(dsId, limit, waitSec,
                refresh, maxFieldLength, excludeBinaryFields, pipelineId, parserId, params));
        return buildResponse(responseV3);
      case UNKNOWN:
        logger.warn("Datasource '{}' not found", dsId);
    }

    throw new RESTError(Response.Status.NOT_FOUND, Errors.NoResponse,
            String.format("Datasource '%s' not found", dsId));
  }

  /**
   * maxWaitTimeMs defaults to 180000, which is 180 seconds. Both back ends return
   * DirectoryItemResults, so the response shape is the same either way.
   */
  @GET
  @Path("datasources/{id}/getDirectoryItems")
  @Produces(MediaType.APPLICATION_JSON)
  public Response getDirectoryItems(@PathParam("id") String dsId,
                                    @QueryParam("pageStart") String pageStart, @QueryParam("limit") Integer limit,
                                    @QueryParam("maxWaitTimeMs") @DefaultValue("180000") Integer maxWaitTimeMs,
                                    @QueryParam("path") String path) throws RESTError
  {
    switch(ConnectorVersion.getVersion(v3Client, v4Client, uriInfo.getQueryParameters(), dsId)) {
      case V4:
        Optional<Response> response = v4Client.get(uriInfo.getQueryParameters(),
                client -> ((ConnectorsClientResourceV4)client).getDirectoryItems(dsId, pageStart, limit, maxWaitTimeMs, path));
        if(response.isPresent()) {
          // The V4 entity is read into the same DirectoryItemResults type that V3 returns.
          return buildResponse(response.get().readEntity(DirectoryItemResults.class));
        }
        break;
      case V3:
        DirectoryItemResults results = v3Client.getUnchecked(uriInfo.getQueryParameters(),
                client -> ((ConnectorsClientResourceV3)client).getDirectoryItems(dsId, pageStart, limit,
                maxWaitTimeMs, path));

        return buildResponse(results);
      case UNKNOWN: logger.warn("Datasource '{}' not found", dsId);
    }
    throw new RESTError(Response.Status.NOT_FOUND, Errors.NoResponse,
            String.format("Datasource '%s' not found", dsId));
  }

  /**
   * Removes only the datasources that getAllDataSources lists, so datasources hidden by a failed
   * license check are not removed.
   */
  @DELETE
  @Path("datasources")
  public Response removeDataSources(@QueryParam("collection") String collection,
                                    @QueryParam("force") boolean force,
                                    @QueryParam("remove_output") boolean removeOutput)
          throws RESTError
  {
    // Each entry's id is read from the map key "id" and cast to String. A map without that key
    // yields a null id.
    List<Map<String, Object>> dataSources = getAllDataSources(collection);
    List<String> dataSourcesToDelete = dataSources
            .stream()
            .map(d -> (String) d.get("id"))
            .collect(Collectors.toList());

    // Each id goes through removeDataSource, which resolves the version and checks the license
    // again. The first RESTError stops the loop, and the datasources removed before it stay
    // removed.
    for(String id: dataSourcesToDelete) {
      removeDataSource(id, force, removeOutput);
    }
    // The response lists the ids that were meant for deletion, built before the loop. It is
    // written only when every removal returned normally.
    return buildResponse(dataSourcesToDelete);
  }

  //noinspection Deprecated
  @Deprecated
  @GET
  @Path("plugins/{connector}/resources")
  public Response listResources(@PathParam("connector") String connector,
                                @QueryParam("collection") String collection,
                                @QueryParam("id") String dsId)
          throws RESTError
  {
    // Legacy V3-only call. The collection and datasource id are forwarded as query values, and
    // either may be null.
    List<Resource> resources = v3Client.getUnchecked(uriInfo.getQueryParameters(),
            client -> ((ConnectorsClientResourceV3)client).listResources(connector, collection, dsId));
    return buildResponse(resources);
  }

  //noinspection Deprecated
  @POST
  @Deprecated
  @Path("plugins/{connector}/resources/{name}")
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  public void uploadResource(@PathParam("connector") String connector,
                             @PathParam("name") String name,
                             @QueryParam("collection") String collection,
                             @QueryParam("id") String dsId,
                             FormDataMultiPart form)
          throws RESTError
  {
    // The multipart form is handed to V3 as it is. This method declares MULTIPART_FORM_DATA, which
    // overrides the class-level JSON @Consumes.
    v3Client.run(uriInfo.getQueryParameters(),
            client -> ((ConnectorsClientResourceV3)client).uploadResource(connector, name, collection, dsId, form));
  }

  @Deprecated
  @DELETE
  @Path("plugins/{connector}/resources/{name}")
  public void deleteResource(@PathParam("connector") String connector,
                             @PathParam("name") String name,
                             @QueryParam("collection") String collection,
                             @QueryParam("id") String dsId)
          throws RESTError
  {
    // Legacy V3-only delete with no result, which JAX-RS answers with 204.
    v3Client.run(
            uriInfo.getQueryParameters(),
            client -> ((ConnectorsClientResourceV3)client).deleteResource(connector, name, collection, dsId));
  }

  @GET
  @Deprecated
  @Path("plugins/{connector}/resources/{name}")
  public InputStream openResource(@PathParam("connector") String connector,
                                  @PathParam("name") String name,
                                  @QueryParam("collection") String collection,
                                  @QueryParam("id") String dsId)
          throws RESTError
  {
    // Returns the V3 InputStream directly, so JAX-RS streams the resource body rather than
    // serializing it as JSON.
    return v3Client.getUnchecked(uriInfo.getQueryParameters(),
            client -> ((ConnectorsClientResourceV3)client).openResource(connector, name, collection, dsId));
  }

  /**
   * Routes to deleteContent on V4 and to deleteOutputData on V3. Both return with no body.
   */
  @DELETE
  @Deprecated
  @Path("datasources/{id}/output")
  public void deleteOutputData(@PathParam("id") String dsId)
          throws UnsupportedOperationException, RESTError
  {
    switch(ConnectorVersion.getVersion(v3Client, v4Client, uriInfo.getQueryParameters(), dsId)) {
      case V4:
        // The Optional from V4 is ignored, so this returns normally even when V4 gave no response.
        v4Client.get(uriInfo.getQueryParameters(),
                client -> ((ConnectorsClientResourceV4)client).deleteContent(dsId));
        return;
      case V3:
        v3Client.run(uriInfo.getQueryParameters(),
                client -> ((ConnectorsClientResourceV3)client).deleteOutputData(dsId));
        return;
      case UNKNOWN:
        logger.warn("Datasource '{}' not found", dsId);
    }
    throw new RESTError(Response.Status.NOT_FOUND, Errors.NoResponse,
                String.format("Datasource '%s' not found", dsId));
  }

  /**
   * V3-only. The id is not resolved by version first, so a V4 datasource id is sent to V3 as well.
   */
  @GET
  @Path("datasources/{id}/db")
  public Map<String, Object> getDb(@PathParam("id") String dsId)
          throws RESTError
  {
    Map<String, Object> mapDb = v3Client.getUnchecked(uriInfo.getQueryParameters(),
            client -> ((ConnectorsClientResourceV3)client).getDb(dsId));

    return mapDb;
  }

  /**
   * removeOutput is passed to either back end. As a primitive it defaults to false when absent.
   */
  @DELETE
  @Path("datasources/{id}/db")
  public void dropDb(@PathParam("id") String dsId, @QueryParam("remove_output") boolean removeOutput)
          throws RESTError
  {
    switch(ConnectorVersion.getVersion(v3Client, v4Client, uriInfo.getQueryParameters(), dsId)) {
      case V4:
        // As with the other V4 mutations, the Optional result is discarded.
        v4Client.get(uriInfo.getQueryParameters(),
                client -> ((ConnectorsClientResourceV4)client).dropDb(dsId, removeOutput));
        return;
      case V3:
        v3Client.run(uriInfo.getQueryParameters(),
                client -> ((ConnectorsClientResourceV3)client).dropDb(dsId, removeOutput));
        return;
      case UNKNOWN:
        logger.warn("Datasource '{}' not found", dsId);
    }
    throw new RESTError(Response.Status.NOT_FOUND, Errors.NoResponse,
              String.format("Datasource '%s' not found", dsId));
  }

  /**
   * V3-only table statistics for one datasource.
   */
  @GET
  @Path("datasources/{id}/db/{table}")
  public Map<String, Object> getTableStats(@PathParam("id") String dsId,
                                           @PathParam("table") String table)
          throws RESTError
  {
    return v3Client.getUnchecked(uriInfo.getQueryParameters(),
            client -> ((ConnectorsClientResourceV3)client).getTableStats(dsId, table));
  }

  /**
   * V3-only. Returns the V3 back end's boolean result directly.
   */
  @DELETE
  @Path("datasources/{id}/db/{table}")
  public boolean dropTable(@PathParam("id") String dsId,
                           @PathParam("table") String table)
          throws RESTError
  {
    return v3Client.getUnchecked(uriInfo.getQueryParameters(),
            client -> ((ConnectorsClientResourceV3)client).dropTable(dsId, table));
  }

  /**
   * rows is a primitive int, so an omitted rows parameter reaches V3 as 0. startKey stays null
   * when absent.
   */
  @GET
  @Path("datasources/{id}/db/{table}/items")
  public Map<String, Object> getItems(@PathParam("id") String dsId,
                                      @PathParam("table") String table,
                                      @QueryParam("start") String startKey,
                                      @QueryParam("rows") int rows)
          throws RESTError
  {
    return v3Client.getUnchecked(uriInfo.getQueryParameters(),
            client -> ((ConnectorsClientResourceV3)client).getItems(dsId, table, startKey, rows));
  }

  /**
   * V3-only. The item is returned as an untyped Object for JAX-RS to serialize.
   */
  @GET
  @Path("datasources/{id}/db/{table}/items/{item}")
  public Object getItem(@PathParam("id") String dsId,
                        @PathParam("table") String table,
                        @PathParam("item") String item)
          throws RESTError
  {
    return v3Client.getUnchecked(uriInfo.getQueryParameters(),
            client -> ((ConnectorsClientResourceV3)client).getItem(dsId, table, item));
  }

  /**
   * Checks first that V3 knows the datasource, so an unknown id gets a 404 and no delete request
   * is sent to V3.
   */
  @DELETE
  @Path("datasources/{id}/db/{table}/items/{item}")
  public void deleteItem(@PathParam("id") String dsId,
                         @PathParam("table") String table,
                         @PathParam("item") String item)
          throws RESTError
  {
    Optional<DataSource> dataSource = v3Client.get(uriInfo.getQueryParameters(),
            client -> ((ConnectorsClientResourceV3)client).getDataSource(dsId));

    if(dataSource.isPresent()) {
      v3Client.run(uriInfo.getQueryParameters(),
              client -> ((ConnectorsClientResourceV3)client).deleteItem(dsId, table, item));
      return;
    }
    throw new RESTError(Response.Status.NOT_FOUND, Errors.NoResponse,
            String.format("Datasource '%s' not found", dsId));
  }

  /**
   * Validates rather than stores. A V3-parsable body goes to V3 validation. Otherwise the body is
   * rewritten for V4, whose addConnectorConfig is called with true here where addDataSource passes
   * false.
   */
  @PUT
  @Path("validation")
  public Response validateDataSource(@QueryParam("remove_unknown_props") boolean removeUnknownProps,
                                     @QueryParam("verify_access") boolean verifyAccess, String requestBody)
          throws DatasourceValidationException, RESTError
  {
    try {
      Optional<DataSource> v3DataSource = v3Helper.toV3DataSource(requestBody);

      if(v3DataSource.isPresent()) {
        // removeUnknownProps and verifyAccess are used only by V3 validation. The V4 call does not
        // receive them.
        DataSource validatedDs = v3Client.getUnchecked(uriInfo.getQueryParameters(),
                client -> ((ConnectorsClientResourceV3)client).validateDataSource(removeUnknownProps, verifyAccess, v3DataSource.get()));

        return buildResponse(validatedDs);
      }

      String v4Config = V4Helper.datasourceRequestToConfigRequest(requestBody);
      Optional<Response> v4Response = v4Client.get(uriInfo.getQueryParameters(),
              client -> ((ConnectorsClientResourceV4)client).addConnectorConfig(v4Config, true));

      if(v4Response.isPresent()) {
        // The validated V4 config is returned in datasource shape, matching the V3 branch.
        Map<String, Object> dataSource = V4Helper.v4ConnectorConfigToDataSource(v4Response.get().readEntity(Map.class));
        return buildResponse(dataSource);
      }
    }
    catch (Throwable throwable) {
      // IOException becomes a 500 JsonMapping, while RESTError and DatasourceValidationException
      // are rethrown unchanged. Any other throwable is dropped here, and the request ends in the
      // 400 below.
      if (throwable instanceof IOException) {
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.JsonMapping, throwable);
      } else if (throwable instanceof RESTError) {
        throw (RESTError) throwable;
      } else if (throwable instanceof DatasourceValidationException) {
        throw (DatasourceValidationException) throwable;
      }
    }
    // Reached when V4 gave no response, or when an unmatched throwable was swallowed above.
    throw new RESTError(Response.Status.BAD_REQUEST, Errors.JsonMapping,
            "Not a classic connector and experimental is unavailable");
  }

  /**
   * Run history is only kept for V3. A V4 id breaks to the 404 after a warning, just as an unknown
   * id does.
   */
  @GET
  @Path("history/{id}")
  public List<Map<String, Object>> getHistory(@QueryParam("cumulative") boolean cumulative,
                                              @PathParam("id") String configId)
          throws RESTError
  {

    switch(ConnectorVersion.getVersion(v3Client, v4Client, uriInfo.getQueryParameters(), configId)) {
      case V4:
        logger.warn("This Connector Job must be managed using Fusion /jobs API");
        break;
      case V3:
        return v3Client.getUnchecked(uriInfo.getQueryParameters(),
                client -> ((ConnectorsClientResourceV3)client).getHistory(cumulative, configId));
      case UNKNOWN:
        logger.warn("Unknown Connector type/version");
    }
    logger.warn("Datasource '{}' not found", configId);
    throw new RESTError(Response.Status.NOT_FOUND, Errors.NoResponse,
            String.format("Datasource '%s' not found", configId));
  }

  /**
   * Uses the same routing as getHistory. Only a V3 datasource has its history removed, and every
   * other outcome ends in a 404.
   */
  @DELETE
  @Path("history/{id}")
  public void removeHistory(@PathParam("id") String configId)
          throws RESTError
  {
    switch(ConnectorVersion.getVersion(v3Client, v4Client, uriInfo.getQueryParameters(), configId)) {
      case V4:
        logger.warn("This Connector Job must be managed using Fusion /jobs API");
        break;
      case V3:
        v3Client.run(uriInfo.getQueryParameters(),
                client -> ((ConnectorsClientResourceV3)client).removeHistory(configId));
        return;
      case UNKNOWN:
        logger.warn("Unknown Connector type/version");
    }
    logger.warn("Datasource '{}' not found", configId);
    throw new RESTError(Response.Status.NOT_FOUND, Errors.NoResponse,
                String.format("Datasource '%s' not found", configId));
  }

  /**
   * The V3 filter is always requested and must succeed. The V4 filter is optional, so the merger
   * may receive null for it.
   */
  @GET
  @Path("security_filter/{collection}")
  @Produces(MediaType.APPLICATION_JSON)
  public SecurityFilter buildSecurityFilter(@PathParam("collection") String collection,
                                            @QueryParam("username") String user,
                                            @QueryParam("datasources") List<String> datasources)
          throws RESTError
  {
    // 1. Build V3 security filter
    SecurityFilter v3Filter = v3Client.getUnchecked(uriInfo.getQueryParameters(),
            client -> ((ConnectorsClientResourceV3)client).buildSecurityFilter(collection, user, datasources));

    // 2. Build V4 security filter
    Optional<Response> v4Response = v4Client.get(uriInfo.getQueryParameters(),
            client -> ((ConnectorsClientResourceV4)client).buildSecurityFilter(collection, user, datasources));

    // Null stands for "no V4 contribution" when the V4 call returns no response.
    SecurityFilter v4Filter = null;
    if(v4Response.isPresent()) {
      v4Filter = v4Response.get().readEntity(SecurityFilter.class);
    }
    // The merged filter is returned as the object itself for JAX-RS to serialize, not through
    // buildResponse.
    return ConnectorsResourceMerger.mergeSecurityFilters(v3Filter, v4Filter);
  }

  /**
   * Same two-step merge as buildSecurityFilter, but the user comes from the posted Subject rather
   * than a username query parameter.
   */
  @POST
  @Path("security_filter/{collection}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public SecurityFilter buildSecurityFilterFromSubject(Subject subject,
                                                       @PathParam("collection") String collection,
                                                       @QueryParam("datasources") List<String> datasources)
          throws RESTError
  {
    // 1. Build V3 security filter
    SecurityFilter v3Filter = v3Client.getUnchecked(uriInfo.getQueryParameters(),
            client -> ((ConnectorsClientResourceV3)client).buildSecurityFilterFromSubject(subject, collection, datasources));

    // 2. Build V4 security filter
    Optional<Response> v4Response = v4Client.get(uriInfo.getQueryParameters(),
            client -> ((ConnectorsClientResourceV4)client).buildSecurityFilterFromSubject(subject, collection, datasources));

    // Left null when V4 gives no response, so the merge then works from the V3 filter alone.
    SecurityFilter v4Filter = null;
    if(v4Response.isPresent()) {
      v4Filter = v4Response.get().readEntity(SecurityFilter.class);
    }
    return ConnectorsResourceMerger.mergeSecurityFilters(v3Filter, v4Filter);
  }

  /**
   * V3 is required and V4 is optional. Both raw Responses are handed to the merger, which builds
   * one list of suggestion maps.
   */
  @GET
  @Path("suggestions/datasources")
  @Produces(MediaType.APPLICATION_JSON)
  public Response suggestDataSourceConfig(@QueryParam("input") String input)
          throws RESTError
  {
    // 1. Build V3 suggestions
    Response v3Response = v3Client.getUnchecked(uriInfo.getQueryParameters(),
            client -> ((ConnectorsClientResourceV3)client).suggestDataSourceConfig(input));

    // 2. Build V4 suggestions
    Optional<Response> v4Response = v4Client.get(uriInfo.getQueryParameters(),
            client -> ((ConnectorsClientResourceV4)client).suggestConnectorConfig(input));

    // orElse(null) passes a null V4 response to the merger when V4 produced nothing.
    List<Map<String, Object>> response = ConnectorsResourceMerger.mergeSuggestions(v3Response, v4Response.orElse(null));
    return buildResponse(response);
  }

  //noinspection Deprecated
  @Deprecated
  @GET
  @Path("usage")
  @Produces(MediaType.APPLICATION_JSON)
  public Map<String, Long> getUsageNumbers()
          throws RESTError
  {
    // Legacy V3-only usage counts, keyed by String with Long values.
    return v3Client.getUnchecked(uriInfo.getQueryParameters(),
            client -> ((ConnectorsClientResourceV3)client).getUsageNumbers());
  }


  /**
   * Service status comes only from the V3 back end. The method is synchronized, so concurrent
   * status requests on one instance run one at a time.
   */
  @Override
  protected synchronized ServiceStatus createServiceStatus() {
    return v3Client.getUnchecked(uriInfo.getQueryParameters(),
            client -> ((ConnectorsClientResourceV3)client).createServiceStatus());
  }

  /**
   * Maps each element into a datasource map, drops nulls, then keeps only the licensed ones. The
   * list order is kept. For example, 4 inputs where one maps to null and one fails licensing give
   * a list of 2.
   */
  private <T> List<Map<String, Object>> getLicensedDataSources(List<T> dataSources,
                                                               Function<T, Map<String, Object>> supplier) {
    return dataSources
            .stream()
            .map(supplier)
            .filter(Objects::nonNull)
            .filter(d -> {
              // Called with false, and a RESTError counts as unlicensed. This way one failing
              // datasource is left out instead of failing the whole listing.
              try {
                return licenseValidation.isLicensed(d, false);
              } catch (RESTError restError) {
                return false;
              }
            })
            .collect(Collectors.toList());
  }

  /**
   * Queries both back ends for the collection and returns the licensed V3 datasources followed by
   * the licensed V4 ones. If either back end yields nothing, only the other contributes, and an
   * empty list is returned when both yield nothing.
   */
  private List<Map<String, Object>> getAllDataSources(String collection) throws RESTError {
    List<Map<String, Object>> result = new ArrayList<>();

    // 1. Get V3 datasources. Filter V3 datasources
    Optional<List<DataSource>> v3Response = v3Client.get(
            uriInfo.getQueryParameters(),
            client -> ((ConnectorsClientResourceV3)client).getDataSources(collection));

    // The V3 beans are converted into Maps so that V3 and V4 entries share one map shape in the
    // result.
    if(v3Response.isPresent()) {
      List<Map<String, Object>> v3DataSources = getLicensedDataSources(
              v3Response.get(), d -> objectMapper.convertValue(d, Map.class));
      result.addAll(v3DataSources);
    }

    // 2. Get V4 datasources. Filter V4 datasources
    Optional<Response> v4Response = v4Client.get(uriInfo.getQueryParameters(),
            client -> ((ConnectorsClientResourceV4)client).getConnectorConfigs(collection));

    // A 204 from V4 carries no entity, so it is skipped like an absent response and no list is
    // read.
    if(v4Response.isPresent() && v4Response.get().getStatus() != Response.Status.NO_CONTENT.getStatusCode()) {
      // Each V4 config is reshaped into a datasource map before licensing, so the validator and
      // callers see the same format as for V3.
      List<Map<String, Object>> v4DataSources = getLicensedDataSources(
              v4Response.get().readEntity(ConnectorsConstants.LIST_MAP_TYPE), d -> V4Helper.v4ConnectorConfigToDataSource(d));

      result.addAll(v4DataSources);
    }

    return result;
  }

}
