/*
 * Exposes one REST front for two generations of connector back ends: the older V3 service and the
 * newer V4 (SDK) service. Each endpoint either forwards to one back end or first finds out which
 * one owns a connector, datasource or job, and then forwards there. Listing endpoints query both
 * back ends and merge the results into one JSON reply. Every forwarded call passes on the current
 * request's query parameters from the injected UriInfo, and each reply is serialized by the same
 * ObjectMapper-backed helper. A separate YAML endpoint builds Swagger output for this service and
 * post-processes it as plain text, one line at a time.
 */
package com.ixsadex.connectors.resources;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.FusionTarget;
import com.ixsadex.apollo.client.resources.ConnectorsClientResource;
import com.ixsadex.apollo.client.resources.ConnectorsClientResourceV3;
import com.ixsadex.apollo.client.resources.ConnectorsClientResourceV4;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.common.ConnectorVersion;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.V3Helper;
import com.ixsadex.apollo.common.V4Helper;
import com.ixsadex.apollo.common.client.FusionResourceClientV3;
import com.ixsadex.apollo.common.client.FusionResourceClientV4;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.ExecutorComponent;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.rest.ServiceStatus;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.connectors.ConnectorsConstants;
import com.ixsadex.connectors.DatasourceConfigurationVersionHelper;
import com.ixsadex.connectors.DatasourceValidationException;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.DirectoryItemResults;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.models.PluginInstallActionStatus;
import com.ixsadex.connectors.models.Resource;
import com.ixsadex.connectors.resources.helpers.ConnectorsResourceMerger;
import com.ixsadex.connectors.responses.ConnectorInfoResponse;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import io.swagger.jaxrs.Reader;
import io.swagger.jaxrs.config.DefaultReaderConfig;
import io.swagger.models.Info;
import io.swagger.models.Scheme;
import io.swagger.models.Swagger;
import io.swagger.models.Tag;
import io.swagger.util.Yaml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Supplier;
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
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName("connectors")
@Path("/connectors")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ConnectorsResource extends AbstractResource implements ConnectorsClientResource {

    private static final Logger logger = LoggerFactory.getLogger(ConnectorsResource.class);
    /**
     * The V4 client pairs with v3Client below. Calls made through get yield an Optional, and an
     * empty one is treated here as "nothing came back", which usually ends in a 404 or 400. Calls
     * made through getUnchecked return the value directly.
     */
    private final FusionResourceClientV4 v4Client;
    private final FusionResourceClientV3 v3Client;
    private final ObjectMapper objectMapper;
    /**
     * Fixed pool that runs the per-back-end security filter lookups in getSecurityFilter. No other
     * method submits work to it.
     */
    private final ListeningExecutorService requestExecutor;
    /**
     * Sorts datasource ids into classic (V3) and SDK (V4) sets. Only getSecurityFilter uses it.
     */
    private final DatasourceConfigurationVersionHelper dsConfigVersionHelper;
    /**
     * Typed targets used only by getSecurityFilter, which calls them directly instead of going
     * through the resource clients.
     */
    private final FusionTarget<ConnectorsClientResourceV3> v3Target;
    private final FusionTarget<ConnectorsClientResourceV4> v4Target;
    /**
     * Read only by perServiceYaml, for the "app.version" value shown in the Swagger info block. It
     * falls back to "unknown" when that key is not set.
     */
    private final ConfigurationComponent configurationComponent;

    /**
     * Injected per request. Every method reads the query parameters from here, and startJob also
     * reads the path parameters, so a call made without a request context needs setUriInfo first.
     */
    @Context
    private UriInfo uriInfo;

    /**
     * Supplies the registered resource classes that perServiceYaml scans for Swagger generation.
     */
    @Context
    Application application;

    @Inject
    public ConnectorsResource(ServiceInstanceFactory serviceFactory,
                              FusionResourceClientV4 v4Client,
                              FusionResourceClientV3 v3Client,
                              ObjectMapper objectMapper,
                              FusionClient fusionClient,
                              ExecutorComponent executorComponent,
                              DatasourceConfigurationVersionHelper datasourceConfigurationVersionHelper,
                              ConfigurationComponent configuration) {
        super(serviceFactory);
        this.v4Client = v4Client;
        this.v3Client = v3Client;
        this.objectMapper = objectMapper;
        this.v3Target = fusionClient.target(ConnectorsClientResourceV3.class);
        this.v4Target = fusionClient.target(ConnectorsClientResourceV4.class);
        // Thread count is twice the number of available processors; on an 8-core host that gives
        // 16 threads, named by the "connectors-bridge-%d" pattern.
        this.requestExecutor = executorComponent.getOrCreateFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2,
                "connectors-bridge-%d");
        this.dsConfigVersionHelper = datasourceConfigurationVersionHelper;
        this.configurationComponent = configuration;
    }

    /**
     * Lets tests provide query and path parameters without a running container.
     */
    @VisibleForTesting
    protected void setUriInfo(UriInfo uriInfo) {
        this.uriInfo = uriInfo;
    }

    /**
     * Older root listing. Only the V3 back end is asked, so V4 connectors do not appear here;
     * /plugins returns the merged list.
     */
    @Deprecated
    @GET
    @Produces("application/json")
    public Set<String> getConnectorTypes0() throws RESTError {
        return v3Client.getUnchecked(
                uriInfo.getQueryParameters(),
                (client) -> client.getConnectorTypes0());
    }

    /**
     * Merges the V3 connector type names with the V4 connector infos. V4 is optional: an empty
     * reply leaves an empty info list. V3 goes through getUnchecked, so a V3 error ends the
     * request.
     */
    @GET
    @Path("plugins")
    public Response getConnectorTypes() throws RESTError {
        Optional<Response> v4Response = v4Client.get(
                uriInfo.getQueryParameters(),
                (client) -> client.getConnectorInfos());

        // Starting from an empty list means the merger always receives a non-null V4 argument,
        // even when the V4 service gives nothing.
        List<ConnectorInfoResponse> pluginsByCategories = Collections.emptyList();
        if(v4Response.isPresent()) {
            pluginsByCategories = v4Response.get().readEntity(ConnectorsConstants.CONN_INFO_TYPE);
        }

        Set<String> plugins = v3Client.getUnchecked(
                uriInfo.getQueryParameters(),
                (client) -> client.getConnectorTypes());

        return buildResponse(ConnectorsResourceMerger.mergeConnectorTypes(plugins, pluginsByCategories));
    }

    /**
     * Single exit point for JSON replies. A serialization IOException becomes a 500 carrying
     * Errors.JsonMapping, so callers only have to declare RESTError.
     */
    private Response buildResponse(Object object) throws RESTError {
        try {
            return objectToResponse(object);
        } catch (IOException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.JsonMapping, e);
        }
    }

    /**
     * Always answers 200 with a JSON content type. Any status chosen elsewhere has to come from a
     * thrown RESTError.
     */
    private Response objectToResponse(Object object) throws IOException {
        String value;
        // A String is passed through unchanged, because V3 schema calls already return JSON text
        // and serializing them again would wrap the text in quotes. Any other object, including
        // null, goes through Jackson; Jackson writes null as the text null.
        if (!(object instanceof String)) {
            value = objectMapper.writeValueAsString(object);
        } else {
            value = (String) object;
        }
        return Response.ok(value, MediaType.APPLICATION_JSON).build();
    }

    /**
     * Same two-source pattern as getConnectorTypes, but the V3 side is a nested category map, and
     * the merger folds the V4 infos into that map.
     */
    @GET
    @Path("pluginsByCategory")
    public Response getConnectorTypesByCategory() throws RESTError {
        Optional<Response> v4Response = v4Client.get(
                uriInfo.getQueryParameters(),
                (client) -> client.getConnectorInfos());

        List<ConnectorInfoResponse> pluginsByCategories = Collections.emptyList();
        if(v4Response.isPresent()) {
            pluginsByCategories = v4Response.get().readEntity(ConnectorsConstants.CONN_INFO_TYPE);
        }

        Map<String, Map<String, Collection<Map<String, String>>>> connectorMap = v3Client.getUnchecked(
                uriInfo.getQueryParameters(),
                (client) -> client.getConnectorTypesByCategory());

        return buildResponse(ConnectorsResourceMerger.mergeConnectorTypesByCategory(connectorMap, pluginsByCategories));
    }

    /**
     * The version query parameter chooses the back end. Only a value that resolves to V4 takes the
     * blob-based path; every other value, including a missing one, falls to the V3 default branch.
     * No path here lets an error escape: failures are logged and answered with 204.
     */
    @PUT
    @Path("plugins/{connectorName}/source")
    @Produces(MediaType.APPLICATION_JSON)
    public Response installOrUpdatePlugin(
            @PathParam("connectorName") String connectorName,
            @QueryParam("blobName") String blobName,
            @QueryParam("version") String version) {

        logger.info("PUT plugins/{}/source?version={}&blobName={}", connectorName, version, blobName);

        switch (ConnectorVersion.getVersion(version)) {
            case V4:
                // A V4 install needs a blob to install from, so with no blobName the request ends
                // early with 204 and nothing is forwarded.
                if(Strings.isNullOrEmpty(blobName)) {
                    return Response.noContent().build();
                }

                try {
                    Optional<Response> v4Response = v4Client.get(
                            uriInfo.getQueryParameters(),
                            (client) -> client.installOrUpdatePlugin(connectorName, blobName));

                    if(!v4Response.isPresent()) {
                        return Response.noContent().build();
                    }

                    // The V4 reply body is read as a raw List and serialized again, so its element
                    // shape passes through untouched.
                    return buildResponse(v4Response.get().readEntity(List.class));
                }  catch (RESTError error) {
                    logger.error("Error while uninstallPlugin (V4)", error);
                    return Response.noContent().build();
                }

            // The V3 branch ignores blobName. When the forward or the serialization fails, control
            // leaves the try block and reaches the 204 below.
            default:
                try {
                    List<PluginInstallActionStatus> response = v3Client.getUnchecked(
                            uriInfo.getQueryParameters(),
                            (client) -> client.installOrUpdatePlugin(connectorName));
                    return buildResponse(response);
                } catch (RESTError e) {
                    logger.error("An error while building the Response", e);
                }

                return Response.noContent().build();
        }
    }

    /**
     * Mirror of installOrUpdatePlugin with the same version routing, blobName rule and "204 on
     * error" behaviour, but it calls the uninstall operations.
     */
    @DELETE
    @Path("plugins/{connectorName}/source")
    @Produces(MediaType.APPLICATION_JSON)
    public Response uninstallPlugin(
            @PathParam("connectorName") String connectorName,
            @QueryParam("blobName") String blobName,
            @QueryParam("version") String version) {

        logger.info("DELETE plugins/{}/source?version={}&blobName={}", connectorName, version, blobName);

        switch (ConnectorVersion.getVersion(version)) {
            case V4:
                if(Strings.isNullOrEmpty(blobName)) {
                    return Response.noContent().build();
                }

                try {
                    Optional<Response> v4Response = v4Client.get(
                            uriInfo.getQueryParameters(),
                            (client) -> client.uninstallPlugin(connectorName, blobName));

                    if(!v4Response.isPresent()) {
                        return Response.noContent().build();
                    }

                    return buildResponse(v4Response.get().readEntity(List.class));
                }  catch (RESTError error) {
                    logger.error("Error while uninstallPlugin (V4)", error);
                    return Response.noContent().build();
                }

            default:
                try {
                    List<PluginInstallActionStatus> response = v3Client.getUnchecked(
                            uriInfo.getQueryParameters(),
                            (client) -> client.uninstallPlugin(connectorName));

                    return buildResponse(response);
                } catch (RESTError e) {
                    logger.error("An error while building the Response", e);
                }

                return Response.noContent().build();
        }
    }

    /**
     * Older spec listing that only asks the V3 back end.
     */
    @Deprecated
    @GET
    @Path("plugins/{connector}")
    public Set<String> getConnectorSpecs0(@PathParam("connector") String connectorController) throws RESTError {
        return v3Client.getUnchecked(
                uriInfo.getQueryParameters(),
                (client) -> client.getConnectorSpecs0(connectorController));
    }

    /**
     * The connector name alone decides the back end. V4 has one schema per connector, so its
     * answer is a set holding only the name from the connector info. V3 returns its own set of
     * type names.
     */
    @GET
    @Path("plugins/{connector}/types")
    public Response getConnectorSchemaTypes(@PathParam("connector") String connector) throws RESTError {
        switch (ConnectorVersion.checkVersion(connector)) {
            case V4:
                 Optional<Response> v4Response = v4Client.get(uriInfo.getQueryParameters(),
                        (client) -> client.getConnectorInfo(connector));

                if(v4Response.isPresent()) {
                    final ConnectorInfoResponse connectorInfoResponse = v4Response.get().readEntity(ConnectorInfoResponse.class);

                    // A double-brace initializer builds a one-element set. For example, an info
                    // named "web" is answered as ["web"].
                    return buildResponse(new HashSet<String>() {{
                        add(connectorInfoResponse.getName());
                    }});
                }
                // An empty V4 reply breaks out of the switch and reaches the NOT_FOUND throw, just
                // like UNKNOWN does.
                break;
            case V3:
                Set<String> v3Response = v3Client.getUnchecked(uriInfo.getQueryParameters(),
                        (client) -> client.getConnectorSchemaTypes(connector));

                return buildResponse(v3Response);

            // UNKNOWN only logs. It then falls out of the switch into the shared 404.
            case UNKNOWN:
                logger.warn("Connector type '{}' was not found", connector);
        }

        throw new RESTError(Response.Status.NOT_FOUND, Errors.NoResponse,
                String.format("Connector type '%s' was not found", connector));
    }

    /**
     * For V4 the type path segment is not forwarded: the schema is derived from the connector info
     * by V4Helper. For V3 the schema for that exact type comes back as JSON text and goes through
     * buildResponse unchanged.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("plugins/{connector}/types/{type}")
    public Response getConnectorSchemaType(
            @PathParam("connector") String connector,
            @PathParam("type") String type) throws RESTError {

        switch (ConnectorVersion.checkVersion(connector)) {
            case V4:
                Optional<Response> v4Response = v4Client.get(uriInfo.getQueryParameters(),
                        (client) -> client.getConnectorInfo(connector));

                if(v4Response.isPresent()) {
                    final ConnectorInfoResponse connectorInfoResponse = v4Response.get().readEntity(ConnectorInfoResponse.class);
                    return buildResponse(V4Helper.v4InfoResponseToDataSourceSchema(connectorInfoResponse));
                }
                break;
            case V3:
                String v3Response = v3Client.getUnchecked(uriInfo.getQueryParameters(),
                        (client) -> client.getConnectorSchemaType(connector, type));

                return buildResponse(v3Response);
            case UNKNOWN:
                logger.warn("Connector type '{}'/'{}' was not found", connector, type);
        }

        throw new RESTError(Response.Status.NOT_FOUND, Errors.NoResponse,
                String.format("Connector type '%s'/'%s' was not found", connector, type));
    }


    /**
     * V3-only toggle, forwarded with the collection and close flag as given. A missing close
     * parameter binds as false.
     */
    @PUT
    @Deprecated
    @Path("plugins/{connector}")
    public void setClosing(@PathParam("connector") String crawlerController,
                           @QueryParam("collection") String collection,
                           @QueryParam("close") boolean close) throws RESTError {
        v3Client.run(uriInfo.getQueryParameters(),
                (client) -> client.setClosing(crawlerController, collection, close));
    }

    /**
     * V3-only reset of a connector's state for one collection, returning the back end's map
     * unchanged.
     */
    @PUT
    @Path("plugins/{connector}/state")
    public Map<String, Object> reset(@PathParam("connector") String crawlerController,
                                     @QueryParam("collection") String collection) throws RESTError {
        return v3Client.getUnchecked(uriInfo.getQueryParameters(),
                (client) -> client.reset(crawlerController, collection));
    }

    /**
     * Only V3 datasources can be started here. The version lookup passes true as its last argument
     * and reads the path parameters, not the query parameters that the other lookups use.
     */
    @POST
    @Path("jobs/{id}")
    public Response startJob(@PathParam("id") String dsId) throws RESTError {
        ConnectorVersion.ConnectorVersionWrapper configVersion = ConnectorVersion.getVersion(v3Client, v4Client, uriInfo.getPathParameters(), dsId, true);

        switch (configVersion.getVersion()) {
            // V4 jobs get only a warning pointing to the /jobs API, then the same 404 as an
            // unknown id.
            case V4:
                logger.warn("This Connector Job must be managed using Fusion /jobs API");
                break;
            case V3:
                if(logger.isDebugEnabled()) {
                    logger.debug("starting V3 job {}", dsId);
                }

                JobStatus jobStatus = v3Client.getUnchecked(
                        uriInfo.getQueryParameters(),
                        (client) -> client.startJob(dsId));

                return buildResponse(jobStatus);
            case UNKNOWN:
                logger.warn("The job '{}' was not found", dsId);
        }

        throw new RESTError(Response.Status.NOT_FOUND, Errors.NoResponse,
                String.format("The job '%s' was not found", dsId));
    }

    /**
     * Version is decided from the connector query parameter. V3 and All both list through the V3
     * back end with that parameter as given, so only V4 or UNKNOWN end in 404.
     */
    @GET
    @Path("jobs")
    public Response listJobs(@QueryParam("connector") String crawlerController) throws RESTError {

        switch (ConnectorVersion.checkVersion(crawlerController)) {
            case V4:
                logger.warn("This Connector Job must be managed using Fusion /jobs API");
                break;
            case V3:
            case All:
                List<JobStatus> jobStatusList = v3Client.getUnchecked(
                        uriInfo.getQueryParameters(),
                        (client) -> client.listJobs(crawlerController));

                return buildResponse(jobStatusList);
            case UNKNOWN:
                logger.warn("Connector type '{}' was not found", crawlerController);
        }

        throw new RESTError(Response.Status.NOT_FOUND, Errors.NoResponse,
                String.format("Connector type '%s' was not found", crawlerController));
    }

    /**
     * A job that V3 already reports is answered right away, without a version lookup. Only when V3
     * gives nothing does the version lookup decide between the V4 warning, a V3 reply and a 404.
     */
    @GET
    @Path("jobs/{id}")
    public Response getJobStatus(@PathParam("id") String jobId) throws RESTError {
        Optional<JobStatus> status = v3Client.get(
                uriInfo.getQueryParameters(),
                (client) -> client.getJobStatus(jobId));

        if(status.isPresent()) {
            return buildResponse(status.get());
        }

        switch (ConnectorVersion.getVersion(v3Client, v4Client, uriInfo.getQueryParameters(), jobId))
        {
            case V4:
                logger.warn("This Connector Job must be managed using Fusion /jobs API");
                break;

            case V3:
                if(!status.isPresent()) {
                    // In the V3 case the lookup above came back empty, so buildResponse(null)
                    // answers 200 with the body null rather than a 404.
                    return buildResponse(null);
                }

                return buildResponse(status.get());

            case UNKNOWN:
                logger.warn("Datasource '{}' not found", jobId);
        }

        logger.warn("The job '{}' was not found", jobId);
        throw new RESTError(Response.Status.NOT_FOUND, Errors.NoResponse,
                String.format("The job '%s' was not found", jobId));
    }

    @GET
    @Path("jobs/{id}/pipeline")
    public Map<String, Object> getPipelineStats(@PathParam("id") String jobId) throws RESTError {
        return v3Client.getUnchecked(uriInfo.getQueryParameters(),
                (client) -> client.getPipelineStats(jobId));
    }

    /**
     * Checks first that V3 knows the job, so an unknown id gives a 404 rather than a back-end
     * error. A missing wait_time binds as 0 and a missing abort as false.
     */
    @DELETE
    @Path("jobs/{id}")
    public boolean stopJob(@PathParam("id") String jobId,
                           @QueryParam("abort") boolean abort,
                           @QueryParam("wait_time") long waitTime) throws RESTError {

        Optional<JobStatus> jobStatus = v3Client.get(
                uriInfo.getQueryParameters(),
                (client) -> client.getJobStatus(jobId));

        if(jobStatus.isPresent()) {
            logger.debug("stopping V3 job {}", jobId);
            return v3Client.getUnchecked(
                    uriInfo.getQueryParameters(),
                    (client) -> client.stopJob(jobId, abort, waitTime));
        }

        throw new RESTError(Response.Status.NOT_FOUND, Errors.NoResponse,
                String.format("The job '%s' not found", jobId));
    }

    /**
     * Ends all V3 jobs, optionally filtered by connector and collection, and returns the list of
     * errors the back end collected.
     */
    @DELETE
    @Path("jobs")
    public Response finishAllJobs(@QueryParam("connector") String controllerController,
                                  @QueryParam("collection") String collection,
                                  @QueryParam("abort") boolean abort,
                                  @QueryParam("wait_time") long wait) throws RESTError {

        List<com.ixsadex.connectors.Error> errorList = v3Client.getUnchecked(
                uriInfo.getQueryParameters(),
                (client) -> client.finishAllJobs(controllerController, collection, abort, wait));

        // The typed error list is turned into plain maps so that serialization depends only on
        // Jackson's view of those objects, not on how the Error type itself serializes.
        List response = objectMapper.convertValue(errorList, List.class);

        return buildResponse(response);
    }

    /**
     * Chooses the back end by the shape of the body: when V3Helper can read it as a classic
     * DataSource, it goes to V3 with the validate flag. Otherwise the body is rewritten into a V4
     * config request. The validate flag is not sent on the V4 path; false is passed there, while
     * validateDataSource passes true for the same call.
     */
    @POST
    @Path("datasources")
    public Response addDataSource(String requestBody,
                                  @QueryParam("validate") @DefaultValue("true") boolean validate) throws RESTError {
        Optional<DataSource> v3DataSource = V3Helper.toV3DataSource(requestBody);
        if(v3DataSource.isPresent()) {
            DataSource datasource = v3Client.getUnchecked(
                    uriInfo.getQueryParameters(),
                    (client) -> client.addDataSource(v3DataSource.get(), validate));

            return buildResponse(datasource);
       }

        try {
            String updatedRequestBody = V4Helper.datasourceRequestToConfigRequest(requestBody);
            // Parsing the rewritten body here makes malformed JSON fail as an IOException, and so
            // as a 500, before anything reaches V4.
            Map<String, Object> v4DataSource = objectMapper.readValue(updatedRequestBody, Map.class);

            Optional<Response> v4Response = v4Client.get(uriInfo.getQueryParameters(),
                    (client) -> client.addConnectorConfig(updatedRequestBody, false));

            if(v4Response.isPresent()) {
                // The V4 config that comes back is mapped back into the datasource shape, so
                // callers see one format whichever back end stored it.
                Map<String, Object> dataSource = V4Helper.v4ConnectorConfigToDataSource(v4Response.get().readEntity(Map.class));
                return buildResponse(dataSource);
            }
        } catch (RuntimeException | IOException e) {
            throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.JsonMapping, e);
        }

        // Reached only when V4 gave an empty reply, which is answered as a 400 instead of a 404.
        throw new RESTError(Status.BAD_REQUEST, Errors.NoResponse, "The Datasource was not added");
    }

    /**
     * Both branches return a generic map: V4 configs go through V4Helper, and V3 DataSource
     * objects through objectMapper.convertValue. The reply shape is the same for either back end.
     */
    @GET
    @Path("datasources/{id}")
    public Response getDataSource(@PathParam("id") String dsId) throws RESTError {
        switch (ConnectorVersion.getVersion(v3Client, v4Client, uriInfo.getQueryParameters(), dsId))
        {
            case V4:
                Optional<Response> response = v4Client.get(uriInfo.getQueryParameters(),
                        (client) -> client.getConnectorConfig(dsId));

                if(response.isPresent()) {
                    try {
                        Map<String, Object> v4DataSource = V4Helper.v4ConnectorConfigToDataSource(response.get().readEntity(Map.class));

                        return buildResponse(v4DataSource);

                    } catch (RuntimeException e) {
                        throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.JsonMapping, e);
                    }
                }
                break;
            case V3:
                Optional<DataSource> v3DataSource = v3Client.get(uriInfo.getQueryParameters(),
                        (client) -> client.getDataSource(dsId));

                if(v3DataSource.isPresent()) {
                    Map<String, Object> dataSourceMap = objectMapper.convertValue(v3DataSource.get(), Map.class);
                    return buildResponse(dataSourceMap);
                }
                break;
            case UNKNOWN:
                logger.warn("Datasource '{}' not found", dsId);
        }

        throw new RESTError(Status.NOT_FOUND, Errors.NoResponse, String.format("Datasource '%s' not found", dsId));
    }

    /**
     * Combined V3 and V4 listing for an optional collection; see getAllDataSources for how the two
     * are merged.
     */
    @GET
    @Path("datasources")
    public Response getDataSources(@QueryParam("collection") String collection) throws RESTError {
        return buildResponse(getAllDataSources(collection));
    }

    /**
     * Deletes through whichever back end owns the id. The V4 reply is ignored: once the call
     * returns, the request counts as done.
     */
    @DELETE
    @Path("datasources/{id}")
    public void removeDataSource(@PathParam("id") String dsId,
                                 @QueryParam("force") boolean force,
                                 @QueryParam("remove_output") boolean removeOutput) throws RESTError {

        ConnectorVersion.ConnectorVersionWrapper configVersion = ConnectorVersion.getVersion(v3Client, v4Client, uriInfo.getQueryParameters(), dsId, true);

        switch (configVersion.getVersion()) {
            case V4:
                   v4Client.get(uriInfo.getQueryParameters(),
                        (client) -> client.removeConnectorConfig(dsId, force, removeOutput));
                   return;
            case V3:
                v3Client.run(uriInfo.getQueryParameters(),
                        (client) -> client.removeDataSource(dsId, force, removeOutput));
                    return;
            case UNKNOWN:
                logger.warn("Datasource '{}' not found", dsId);
        }

        throw new RESTError(Status.NOT_FOUND, Errors.NoResponse, String.format("Datasource '%s' not found", dsId));
    }

    /**
     * Plain sampling exists only for V3. A V4 datasource gets 405, and the message points to the
     * pipeline-debug variant. maxFieldLength defaults to 1024 when not given.
     */
    @GET
    @Path("datasources/{id}/sample")
    @Produces(MediaType.APPLICATION_JSON)
    public Response datasourceDocsSample(@PathParam("id") String dsId,
                                         @QueryParam("limit") Integer limit,
                                         @QueryParam("wait") Integer waitSec,
                                         @QueryParam("refresh") Boolean refresh,
                                         @QueryParam("maxFieldLength") @DefaultValue("1024") Integer maxFieldLength,
                                         @QueryParam("excludeBinaryFields") Boolean excludeBinaryFields) throws RESTError {

        switch (ConnectorVersion.getVersion(v3Client, v4Client, uriInfo.getQueryParameters(), dsId)) {
            case V4:
                throw new RESTError(Status.METHOD_NOT_ALLOWED, Errors.NoResponse,
                        String.format("Action not supported, Please try 'GET datasources/%s/sample/pipeline-debug' instead ", dsId));
            case V3:
                List<PipelineDocument> pipelineDocuments = v3Client.getUnchecked(uriInfo.getQueryParameters(),
                        (client) -> client.datasourceDocsSample(dsId, limit, waitSec, refresh, maxFieldLength, excludeBinaryFields));

                return buildResponse(pipelineDocuments);
            case UNKNOWN:
                logger.warn("Datasource '{}' not found", dsId);
        }

        throw new RESTError(Status.NOT_FOUND, Errors.NoResponse, String.format("Datasource '%s' not found", dsId));
    }

    /**
     * Runs sample documents through an index pipeline. V4 also receives the RequestParams from the
     * context, and its reply is passed on as a raw map. V3 returns its typed debug reply.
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
                                                      @Context RequestParams params) throws RESTError {

        switch (ConnectorVersion.getVersion(v3Client, v4Client, uriInfo.getQueryParameters(), dsId)) {
            case V4:
                Optional<Response> v4Response = v4Client.get(uriInfo.getQueryParameters(),
                        (client) -> client.getPipelineResults(dsId, limit, waitSec, refresh, maxFieldLength, excludeBinaryFields, pipelineId, parserId, params));

                if(v4Response.isPresent()) {
                    return buildResponse(v4Response.get().readEntity(Map.class));
                }
                break;
            case V3:
                IndexPipelineClientResource.IndexPipelineDebugResponse responseV3 = v3Client.getUnchecked(uriInfo.getQueryParameters(),
                        (client) -> client.datasourceDocsSamplePipelineDebug(dsId, limit, waitSec, refresh,
                                maxFieldLength, excludeBinaryFields, pipelineId, parserId, params));

                return buildResponse(responseV3);
            case UNKNOWN:
                logger.warn("Datasource '{}' not found", dsId);
        }

        throw new RESTError(Status.NOT_FOUND, Errors.NoResponse, String.format("Datasource '%s' not found", dsId));
    }

    /**
     * Lists one page of items under a path. maxWaitTimeMs defaults to 180000, that is 180 seconds
     * or 3 minutes, and is forwarded as is. Both back ends answer with the DirectoryItemResults
     * shape.
     */
    @GET
    @Path("datasources/{id}/getDirectoryItems")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDirectoryItems(@PathParam("id") String dsId,
                                               @QueryParam("pageStart") String pageStart,
                                               @QueryParam("limit") Integer limit,
                                               @QueryParam("maxWaitTimeMs") @DefaultValue("180000") Integer maxWaitTimeMs,
                                               @QueryParam("path") String path) throws RESTError {

        switch (ConnectorVersion.getVersion(v3Client, v4Client, uriInfo.getQueryParameters(), dsId)) {
            case V4:
                Optional<Response> v4Response = v4Client.get(uriInfo.getQueryParameters(),
                        (client) -> client.getDirectoryItems(dsId, pageStart, limit, maxWaitTimeMs, path));

                if(v4Response.isPresent()) {
                    return buildResponse(v4Response.get().readEntity(DirectoryItemResults.class));
                }
                break;
            case V3:
                DirectoryItemResults results = v3Client.getUnchecked(uriInfo.getQueryParameters(),
                        (client) -> client.getDirectoryItems(dsId, pageStart, limit, maxWaitTimeMs, path));

                return buildResponse(results);
            case UNKNOWN:
                logger.warn("Datasource '{}' not found", dsId);
        }

        throw new RESTError(Status.NOT_FOUND, Errors.NoResponse, String.format("Datasource '%s' not found", dsId));
    }


    /**
     * Deletes every datasource that getAllDataSources reports for the collection, one id at a
     * time, and returns the list of ids.
     */
    @DELETE
    @Path("datasources")
    public Response removeDataSources(@QueryParam("collection") String collection,
                                      @QueryParam("force") boolean force, @QueryParam("remove_output") boolean removeOutput) throws RESTError {

        List<Map<String, Object>> dataSources = getAllDataSources(collection);

        // Assumes every merged entry has a String "id" key. An entry without one gives a null id,
        // and that id is still passed to removeDataSource.
        List<String> dataSourcesToDelete = dataSources.stream().map(d -> (String) d.get("id")).collect(Collectors.toList());
        // Each removal resolves its own version, so V3 and V4 ids can be mixed. If one removal
        // throws, the loop stops there: ids already removed stay removed and the exception
        // replaces the reply.
        for (String id : dataSourcesToDelete) {
            removeDataSource(id, force, removeOutput);
        }

        return buildResponse(dataSourcesToDelete);
    }

    /**
     * Updates through the owning back end. For V4 the body is first rewritten into a config
     * request and validate is not forwarded. For V3 it is bound to DataSource and validate is
     * forwarded.
     */
    @PUT
    @Path("datasources/{id}")
    public Response updateDataSource(@PathParam("id") String dsId,
                                     String requestBody,
                                     @QueryParam("validate") @DefaultValue("true") boolean validate)
            throws DatasourceValidationException, RESTError {

        ConnectorVersion.ConnectorVersionWrapper version = ConnectorVersion.getVersion(v3Client, v4Client, uriInfo.getQueryParameters(), dsId, true);
        switch (version.getVersion()) {
            case V4:
                try {

                    String updatedRequestBody = V4Helper.datasourceRequestToConfigRequest(requestBody);

                    Optional<Response> v4Response = v4Client.get(uriInfo.getQueryParameters(),
                            (client) -> client.updateConnectorConfig(dsId, updatedRequestBody));

                    if(v4Response.isPresent()) {
                        Map<String, Object> dataSource = V4Helper.v4ConnectorConfigToDataSource(v4Response.get().readEntity(Map.class));
                        return buildResponse(dataSource);
                    }
                } catch (IOException e) {
                    throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.JsonMapping, e);
                }
                // Reached when V4 gave an empty reply; it logs and falls through to the shared
                // 404.
                logger.warn("Datasource '{}' not found", dsId);
                break;
            case V3:
                // This branch always returns or throws, so it never falls into the UNKNOWN case
                // below.
                try {
                    DataSource ds = objectMapper.readValue(requestBody, DataSource.class);

                    Boolean wasUpdated = v3Client.getUnchecked(uriInfo.getQueryParameters(),
                            (client) -> client.updateDataSource(dsId, ds, validate));

                    return buildResponse(wasUpdated);
                } catch (Throwable e) {
                    if (e.getCause() instanceof DatasourceValidationException) {
                        throw  (DatasourceValidationException) e.getCause();
                    } else if (e.getCause() instanceof RESTValidationError) {
                        throw (RESTValidationError) e.getCause();
                    } else if (e instanceof RESTError) {
                        throw (RESTError) e;
                    }
                    throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.General, e);
                }
            case UNKNOWN:
                logger.warn("Datasource '{}' not found", dsId);
        }

        throw new RESTError(Status.NOT_FOUND, Errors.NoResponse, String.format("Datasource '%s' not found", dsId));
    }

    /**
     * Clears the indexed output of a datasource: V4 calls deleteContent, V3 calls
     * deleteOutputData. An unknown id gives a 404.
     */
    @DELETE
    @Deprecated
    @Path("datasources/{id}/output")
    public void deleteOutputData(@PathParam("id") String dsId) throws UnsupportedOperationException, RESTError {
        switch (ConnectorVersion.getVersion(v3Client, v4Client, uriInfo.getQueryParameters(), dsId))
        {
            case V4:
                v4Client.get(uriInfo.getQueryParameters(),
                        (client) -> client.deleteContent(dsId));
                return;
            case V3:
                v3Client.run(uriInfo.getQueryParameters(),
                        (client) -> client.deleteOutputData(dsId));
                return;
            case UNKNOWN:
                logger.warn("Datasource '{}' not found", dsId);
        }

        throw new RESTError(Response.Status.NOT_FOUND, Errors.NoResponse,
                String.format("Datasource '%s' not found", dsId));
    }

    /**
     * V3-only view of a datasource's crawl database, returned as the back end's map.
     */
    @GET
    @Path("datasources/{id}/db")
    public Map<String, Object> getDb(@PathParam("id") String dsId) throws RESTError {
        Map<String, Object> mapDb = v3Client.getUnchecked(uriInfo.getQueryParameters(),
                (client) -> client.getDb(dsId));

        return mapDb;
    }

    /**
     * Drops the crawl database on whichever back end owns the id. remove_output is forwarded to
     * both and binds as false when absent.
     */
    @DELETE
    @Path("datasources/{id}/db")
    public void dropDb(@PathParam("id") String dsId, @QueryParam("remove_output") boolean removeOutput) throws RESTError {
        switch (ConnectorVersion.getVersion(v3Client, v4Client, uriInfo.getQueryParameters(), dsId))
        {
            case V4:
                v4Client.get(uriInfo.getQueryParameters(),
                        (client) -> client.dropDb(dsId, removeOutput));
                return;
            case V3:
                v3Client.run(uriInfo.getQueryParameters(),
                        (client) -> client.dropDb(dsId, removeOutput));
                return;
            case UNKNOWN:
                logger.warn("Datasource '{}' not found", dsId);
        }

        throw new RESTError(Response.Status.NOT_FOUND, Errors.NoResponse,
                String.format("Datasource '%s' not found", dsId));
    }

    /**
     * The V3-only calls for tables and items below pass their arguments straight through, without
     * any version lookup.
     */
    @GET
    @Path("datasources/{id}/db/{table}")
    public Map<String, Object> getTableStats(@PathParam("id") String dsId,
                                             @PathParam("table") String table) throws RESTError {
        return v3Client.getUnchecked(uriInfo.getQueryParameters(),
                (client) -> client.getTableStats(dsId, table));
    }

    @DELETE
    @Path("datasources/{id}/db/{table}")
    public boolean dropTable(@PathParam("id") String dsId,
                             @PathParam("table") String table) throws RESTError {
        return v3Client.getUnchecked(uriInfo.getQueryParameters(),
                (client) -> client.dropTable(dsId, table));
    }

    /**
     * rows is a primitive, so a missing parameter binds as 0 before it is forwarded.
     */
    @GET
    @Path("datasources/{id}/db/{table}/items")
    public Map<String, Object> getItems(@PathParam("id") String dsId,
                                        @PathParam("table") String table,
                                        @QueryParam("start") String startKey,
                                        @QueryParam("rows") int rows) throws RESTError {
        return v3Client.getUnchecked(uriInfo.getQueryParameters(),
                (client) -> client.getItems(dsId, table, startKey, rows));
    }

    @GET
    @Path("datasources/{id}/db/{table}/items/{item}")
    public Object getItem(@PathParam("id") String dsId,
                          @PathParam("table") String table,
                          @PathParam("item") String item) throws RESTError {
        return v3Client.getUnchecked(uriInfo.getQueryParameters(),
                (client) -> client.getItem(dsId, table, item));
    }

    /**
     * Checks with V3 that the datasource exists before deleting, so a missing datasource gives a
     * 404 here and not an error from the back end.
     */
    @DELETE
    @Path("datasources/{id}/db/{table}/items/{item}")
    public void deleteItem(@PathParam("id") String dsId,
                           @PathParam("table") String table,
                           @PathParam("item") String item) throws RESTError {

        Optional<DataSource> dataSource = v3Client.get(
                uriInfo.getQueryParameters(),
                (client) -> client.getDataSource(dsId));

        if(dataSource.isPresent()) {
            v3Client.run(uriInfo.getQueryParameters(),
                    (client) -> client.deleteItem(dsId, table, item));
            return;
        }
        throw new RESTError(Status.NOT_FOUND, Errors.NoResponse, String.format("Datasource '%s' not found", dsId));
    }

    /**
     * Same body-shape routing as addDataSource, but V3 uses its validation call and V4 receives
     * addConnectorConfig with true. removeUnknownProps and verifyAccess apply only to the V3 path.
     */
    @PUT
    @Path("validation")
    public Response validateDataSource(@QueryParam("remove_unknown_props") boolean removeUnknownProps,
                                       @QueryParam("verify_access") boolean verifyAccess,
                                       String requestBody) throws DatasourceValidationException, RESTError {
        try {
            Optional<DataSource> v3DataSource = V3Helper.toV3DataSource(requestBody);
            if(v3DataSource.isPresent()) {
                DataSource validatedDs = v3Client.getUnchecked(uriInfo.getQueryParameters(),
                        (client) -> client.validateDataSource(removeUnknownProps, verifyAccess, v3DataSource.get()));

                return buildResponse(validatedDs);
            }

            String v4Config = V4Helper.datasourceRequestToConfigRequest(requestBody);

            Optional<Response> v4Response = v4Client.get(uriInfo.getQueryParameters(),
                    (client) -> client.addConnectorConfig(v4Config, true));

            if(v4Response.isPresent()) {
                Map<String, Object> dataSource = V4Helper.v4ConnectorConfigToDataSource(v4Response.get().readEntity(Map.class));
                return buildResponse(dataSource);
            }
        } catch (Throwable t) {
            if (t instanceof IOException) {
                throw new RESTError(Status.INTERNAL_SERVER_ERROR, Errors.JsonMapping, t);
            } else if (t instanceof RESTError) {
                throw ((RESTError) t);
            } else if (t instanceof DatasourceValidationException) {
                throw  ((DatasourceValidationException) t);
            }
        }

        throw new RESTError(Status.BAD_REQUEST, Errors.JsonMapping,
                "Not a classic connector and experimental is unavailable");
    }

    /**
     * Job history exists only for V3. V4 ids and unknown ids both log a warning and end in 404.
     */
    @GET
    @Path("history/{id}")
    public List<Map<String, Object>> getHistory(@QueryParam("cumulative") boolean cumulative,
                                                @PathParam("id") String configId) throws RESTError {

        switch (ConnectorVersion.getVersion(v3Client, v4Client, uriInfo.getQueryParameters(), configId))
        {
            case V4:
                logger.warn("This Connector Job must be managed using Fusion /jobs API");
                break;
            case V3:
                return v3Client.getUnchecked(uriInfo.getQueryParameters(),
                        (client) -> client.getHistory(cumulative, configId));
            case UNKNOWN:
                logger.warn("Unknown Connector type/version");

        }

        logger.warn("Datasource '{}' not found", configId);

        throw new RESTError(Status.NOT_FOUND, Errors.NoResponse, String.format("Datasource '%s' not found", configId));
    }

    /**
     * Same routing as getHistory, but it deletes the V3 history and returns nothing.
     */
    @DELETE
    @Path("history/{id}")
    public void removeHistory(@PathParam("id") String configId) throws RESTError {
        switch (ConnectorVersion.getVersion(v3Client, v4Client, uriInfo.getQueryParameters(), configId))
        {
            case V4:
                logger.warn("This Connector Job must be managed using Fusion /jobs API");
                break;
            case V3:
                v3Client.run(uriInfo.getQueryParameters(),
                        (client) -> client.removeHistory(configId));
                return;
            case UNKNOWN:
                logger.warn("Unknown Connector type/version");

        }

        logger.warn("Datasource '{}' not found", configId);
        throw new RESTError(Status.NOT_FOUND, Errors.NoResponse, String.format("Datasource '%s' not found", configId));
    }

    /**
     * GET form that builds a simple subject from the username alone and limits the filter to one
     * collection. datasources may repeat and are collected into a set.
     */
    @GET
    @Path("security_filter/{collection}")
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    public SecurityFilter buildSecurityFilter(@PathParam("collection") String collection,
                                              @QueryParam("username") String user,
                                              @QueryParam("datasources") List<String> datasources) throws RESTError {

        return getSecurityFilter(Subject.createSimpleSubject(user), Sets.newHashSet(collection), Sets.newHashSet(datasources));
    }

    /**
     * POST form that takes a full subject from the body and one collection from the path, then
     * delegates like the GET form.
     */
    @POST
    @Path("security_filter/{collection}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Deprecated
    public SecurityFilter buildSecurityFilterFromSubject(Subject subject,
                                                         @PathParam("collection") String collection,
                                                         @QueryParam("datasources") List<String> datasources) throws RESTError {

        return getSecurityFilter(subject, Sets.newHashSet(collection), Sets.newHashSet(datasources));
    }

    /**
     * Builds one security filter for a subject across both back ends. Each back end is asked only
     * for its own ids; with no ids at all, both are asked with empty sets. Each back end's filter
     * is fetched through requestExecutor, and the non-null results are merged.
     */
    @POST
    @Path("security_filter")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public SecurityFilter getSecurityFilter(Subject subject,
                                            @QueryParam("collectionIds") Set<String> collections,
                                            @QueryParam("datasources") Set<String> inputDsIds) throws RESTError {

        // Null and empty ids are dropped first. An input of only blanks therefore counts as "no
        // datasources" and makes both back ends take part.
        Set<String> datasourceIds = inputDsIds.stream().filter(id -> !Strings.isNullOrEmpty(id)).collect(Collectors.toSet());
        // The helper's checks decide each id's set. An id accepted by neither check is not sent to
        // either back end.
        Set<String> v3Ids         = datasourceIds.stream().filter(dsConfigVersionHelper::isClassic).collect(Collectors.toSet());
        Set<String> v4Ids         = datasourceIds.stream().filter(dsConfigVersionHelper::isSdk).collect(Collectors.toSet());

        List<Supplier<SecurityFilter>> suppliers = Lists.newArrayList();
        if (!v3Ids.isEmpty() || datasourceIds.isEmpty()) {
            suppliers.add(() -> v3Target.get((client) -> client.getSecurityFilter(subject, collections, v3Ids)).get());
        }
        if (!v4Ids.isEmpty() || datasourceIds.isEmpty()) {
            suppliers.add(() -> {
                Response res = v4Target.get((client) -> client.getSecurityFilter(subject, collections, v4Ids)).get();
                // A V4 reply without an entity contributes null, which is filtered out before
                // merging and does not fail the request.
                return res.hasEntity() ? res.readEntity(SecurityFilter.class) : null;
            });
        }

        // Failures are logged and turned into null, so one failing back end only removes its part
        // of the filter. The stream is sequential and lazy, so each future is joined before the
        // next supplier is submitted, and the lookups run one after another on the pool.
        List<SecurityFilter> securityFilters = suppliers.stream()
                .map(supplier -> CompletableFuture.supplyAsync(supplier, this.requestExecutor)
                        .exceptionally(ex -> {
                            logger.error("Problem building security filter", ex);
                            return null;
                        }))
                .map(CompletableFuture::join)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // The merger receives zero, one or two filters, depending on which suppliers ran and which
        // succeeded.
        SecurityFilter response = ConnectorsResourceMerger.mergeSecurityFilters(securityFilters);

        logger.info("Filter for {} : {}", subject.toString(), response);
        return response;
    }

    /**
     * Asks both back ends for config suggestions from the same input text. V3 must answer, while a
     * missing V4 reply is passed to the merger as null.
     */
    @GET
    @Path("suggestions/datasources")
    @Produces(MediaType.APPLICATION_JSON)
    public Response suggestDataSourceConfig(@QueryParam("input") String input) throws RESTError {
        Response v3Response = v3Client.getUnchecked(uriInfo.getQueryParameters(),
                (client) -> client.suggestDataSourceConfig(input));

        Optional<Response> v4Response = v4Client.get(uriInfo.getQueryParameters(),
                (client) -> client.suggestConnectorConfig(input));

        List<Map<String, Object>> response = ConnectorsResourceMerger.mergeSuggestions(v3Response, v4Response.orElse(null));
        return buildResponse(response);
    }

    /**
     * Older usage counters, taken only from V3.
     */
    @Deprecated
    @GET
    @Path("usage")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, Long> getUsageNumbers() throws RESTError {
        return v3Client.getUnchecked(
                uriInfo.getQueryParameters(),
                (client) -> client.getUsageNumbers());
    }

    /**
     * The resource endpoints below are V3-only file operations. They are scoped by connector,
     * collection and datasource id, and forward their arguments unchanged.
     */
    @Deprecated
    @GET
    @Path("plugins/{connector}/resources")
    public Response listResources(@PathParam("connector") String connectorController,
                                  @QueryParam("collection") String collection,
                                  @QueryParam("id") String dsId) throws RESTError {

        List<Resource> resources = v3Client.getUnchecked(uriInfo.getQueryParameters(),
                (client) -> client.listResources(connectorController, collection, dsId));

        return buildResponse(resources);
    }

    @POST
    @Deprecated
    @Path("plugins/{connector}/resources/{name}")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public void uploadResource(@PathParam("connector") String connectorController,
                               @PathParam("name") String name,
                               @QueryParam("collection") String collection,
                               @QueryParam("id") String dsId,
                               FormDataMultiPart form) throws RESTError {

        v3Client.run(uriInfo.getQueryParameters(),
                (client) -> client.uploadResource(connectorController, name, collection, dsId, form));
    }

    @Deprecated
    @DELETE
    @Path("plugins/{connector}/resources/{name}")
    public void deleteResource(@PathParam("connector") String connectorController,
                               @PathParam("name") String name,
                               @QueryParam("collection") String collection,
                               @QueryParam("id") String dsId) throws RESTError {

        v3Client.run(uriInfo.getQueryParameters(),
                (client) -> client.deleteResource(connectorController, name, collection, dsId));
    }

    /**
     * Returns the V3 stream directly as the response entity, so the container writes it to the
     * client.
     */
    @GET
    @Deprecated
    @Path("plugins/{connector}/resources/{name}")
    public InputStream openResource(@PathParam("connector") String connectorController,
                                    @PathParam("name") String name,
                                    @QueryParam("collection") String collection,
                                    @QueryParam("id") String dsId) throws RESTError {

        return v3Client.getUnchecked(uriInfo.getQueryParameters(),
                (client) -> client.openResource(connectorController, name, collection, dsId));
    }

    /**
     * V3 datasources come first in the result, then V4. An empty reply from either back end just
     * leaves that part out.
     */
    private List<Map<String, Object>> getAllDataSources(String collection) throws RESTError {
        List<Map<String, Object>> result = new ArrayList<>();

        Optional<List<DataSource>> v3Response = v3Client.get(uriInfo.getQueryParameters(),
                (client) -> client.getDataSources(collection));

        if(v3Response.isPresent()) {
            List<Map<String, Object>> v3DataSources = getListDataSources(v3Response.get(), d -> objectMapper.convertValue(d, Map.class));
            result.addAll(v3DataSources);
        }

        Optional<Response> v4Response = v4Client.get(uriInfo.getQueryParameters(),
                (client) -> client.getConnectorConfigs(collection));

        // A 204 from V4 means there are no configs, and it is skipped so that readEntity is never
        // called on an empty body.
        if(v4Response.isPresent() && v4Response.get().getStatus() != Response.Status.NO_CONTENT.getStatusCode()) {
            List<Map<String, Object>> v4DataSources = getListDataSources(
                    v4Response.get().readEntity(ConnectorsConstants.LIST_MAP_TYPE), V4Helper::v4ConnectorConfigToDataSource);
            result.addAll(v4DataSources);
        }
        return result;
    }

    /**
     * Turns each back-end item into the common map shape with the given function and drops any
     * item that comes out null.
     */
    private <T> List<Map<String, Object>> getListDataSources(List<T> dataSources, Function<T, Map<String, Object>> supplier){
        return dataSources.stream().map(supplier)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Service status is taken entirely from V3. The method is synchronized, so concurrent status
     * requests on this instance run one at a time.
     */
    @Override
    protected synchronized ServiceStatus createServiceStatus() {
        return v3Client.getUnchecked(uriInfo.getQueryParameters(),
                (client) -> client.createServiceStatus());
    }

    /**
     * Builds Swagger YAML for the class whose ServiceName is "connectors" and then rewrites the
     * text into one section per group of connector paths, each with its own title. The four text
     * passes must run in this order: the header is taken from the raw YAML, the grouping inserts
     * copies of it, the names are read from the grouped text, and the titles are then renamed from
     * those names.
     */
    @GET
    @Path("multi-yaml")
    @Produces("text/yaml")
    public String perServiceYaml() throws RESTError {
        StringBuilder newRes = new StringBuilder();
        // One set is reused and cleared on every loop pass, so each Swagger model is built from
        // exactly one class.
        Set<Class<?>> allClasses = new HashSet<Class<?>>();
        for (Class<?> aClass : application.getClasses()) {
            allClasses.clear();
            ServiceName serviceName = aClass.getAnnotation(ServiceName.class);
            if (serviceName != null) {
                String sName = serviceName.value();
                if (ServiceInstanceFactory.isAnnotatedResourceClass(aClass)) {
                    allClasses.add(aClass);
                    Swagger swagger = getSwagger(allClasses);
                    Info info = new Info().title("Fusion Service " + sName)
                            .version(configurationComponent.getString("app.version", "unknown"));
                    // The title built just above equals this text only when sName is "connectors",
                    // so only that service is rendered and every other annotated class is skipped.
                    if( !"Fusion Service connectors".equals(info.getTitle())){
                        continue;
                    }
                    swagger = swagger.info(info);
                    Tag tag = new Tag(); tag.setName(sName);
                    swagger = swagger.tag(tag);
                    // The base path and HTTP scheme are fixed here and do not come from the
                    // request.
                    swagger = swagger.basePath("/api/connectors");
                    swagger = swagger.scheme(Scheme.HTTP);
                    try {
                        ObjectWriter ow = Yaml.pretty();
                        newRes.append(ow.writeValueAsString(swagger));
                    } catch (Exception e) {
                        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
                    }
                }
            }
        }

        StringBuilder head = getHeader(newRes);
        String header  = head.toString();
        newRes = groupPaths(newRes, header);
        ArrayList<String> names = getNames(newRes);
        newRes = updateTitle(newRes, names);
        return newRes.toString();
    }

    /**
     * Returns every line up to and including the first one that contains "paths:". For example,
     * the lines swagger, info, title, paths:, /connectors/jobs: give count 3, so the first four
     * lines are returned, each ending in a newline.
     */
    @VisibleForTesting
    protected StringBuilder getHeader(StringBuilder sb){
        int count = 0;
        StringBuilder toReturn = new StringBuilder();
        String[] lines = sb.toString().split("\n");
        for(int i=0; i<lines.length && !lines[i].contains("paths:"); i++){
            count++;
        }
        // The loop bound is inclusive so that the "paths:" line itself belongs to the header.
        for(int i=0; i<=count; i++){
            toReturn.append(lines[i]).append("\n");
        }
        return toReturn;
    }

    /**
     * Copies the text line by line, and puts the header in front of a "/connectors/" path line
     * whenever that path starts a new group. The first path always gets the header. A later path
     * gets it when its third slash-separated part does not appear in the previous path line. Lines
     * without "/connectors/" are copied as they are.
     */
    @VisibleForTesting
    protected StringBuilder groupPaths(StringBuilder sb, String header){
        StringBuilder toReturn = new StringBuilder();
        String[] lines = sb.toString().split("\n");
        ArrayList<String> paths = new ArrayList<>();
        // Starting at -1 keeps count equal to the index of the path just added. The branch below
        // therefore holds for every path after the first, and the first goes to the else branch.
        int count = -1;
        for(int i=0; i<lines.length; i++){
            if(lines[i].contains("/connectors/")){
                paths.add(lines[i]);
                count++;
                if(!paths.isEmpty() && count > 0 && count < paths.size()){
                    // The first colon is removed and the line is split on "/". For "
                    // /connectors/jobs/{id}:" the parts are "  ", "connectors", "jobs" and "{id}",
                    // so path[2] is "jobs". A line with two parts or fewer gets no output from
                    // this branch.
                    String[] path = paths.get(count).replaceFirst(":","").split("/");
                    if(path.length > 2){
                        // For example, "/connectors/jobs/{id}" after "/connectors/jobs" shares
                        // "jobs" and continues the same section, while "/connectors/plugins" after
                        // either one starts a new section with its own header.
                        if(!paths.get(count -1).contains(path[2])){
                            toReturn.append(header).append(lines[i]).append("\n");
                        }else{
                            toReturn.append(lines[i]).append("\n");
                        }
                    }
                }else{
                    toReturn.append(header).append(lines[i]).append("\n");
                }
            }else{
                toReturn.append(lines[i]).append("\n");
            }
        }
        return toReturn;
    }

    /**
     * Collects the line right after each "paths:" line, which in the grouped text is the path that
     * opens each section. For example, the lines paths: and /connectors/jobs: give ["
     * /connectors/jobs:"]. The loop stops one line early so that i + 1 always stays inside the
     * array.
     */
    @VisibleForTesting
    protected ArrayList<String> getNames(StringBuilder sb){
        ArrayList<String> names = new ArrayList<>();
        String[] lines = sb.toString().split("\n");
        for(int i=0; i<lines.length-1; i++) {
            if (lines[i].contains("paths:")) {
                names.add(lines[i + 1]);
            }
        }
        return names;
    }

    /**
     * Gives each "title:" line, in order, a name taken from the matching entry of names. Every
     * "connectors" in that line is replaced with the last path part, or with the last two parts
     * joined by "-".
     */
    @VisibleForTesting
    protected StringBuilder updateTitle(StringBuilder sb, ArrayList<String> names){
        String[] lines = sb.toString().split("\n");
        StringBuilder newRes = new StringBuilder();
        int count = 0;
        for(int i=0; i<lines.length; i++){
            if (lines[i].contains("title:")) {
                // Every character except letters, digits and "/" is removed before splitting. For
                // example, "  /connectors/jobs/{id}:" becomes "/connectors/jobs/id", so the parts
                // are "", "connectors", "jobs" and "id", and the title text "connectors" becomes
                // "jobs-id". "  /connectors/plugins:" gives "connectors-plugins".
                String[] name = names.get(count).replaceAll("[^a-zA-Z0-9/]", "").split("/");
                if(name[name.length-1].contains("connectors")){
                    lines[i] = lines[i].replace("connectors",name[name.length-1]);
                }else{
                    lines[i] = lines[i].replace("connectors", name[name.length-2] +"-"+ name[name.length-1]);
                }
                // The index stops at the last name, so any "title:" lines beyond the number of
                // names all reuse that last name.
                if(count < names.size()-1){
                    count+=1;
                }
            }
            newRes.append(lines[i]).append("\n");
        }
        return newRes;
    }

    /**
     * Runs the Swagger JAX-RS reader over the given classes, starting from an empty Swagger model.
     */
    private Swagger getSwagger(Set<Class<?>> classes ) {
        Swagger swagger = null;

        DefaultReaderConfig config = new DefaultReaderConfig();
        // Scanning all resources makes the reader include classes without Swagger API annotations,
        // so the JAX-RS annotations alone are enough to describe the endpoints.
        config.setScanAllResources(true);
        swagger = new Reader(new Swagger(), config).read(classes);

        return swagger;
    }
}
