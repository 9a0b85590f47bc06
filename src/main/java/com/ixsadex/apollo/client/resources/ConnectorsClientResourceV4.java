/*
 * Declares the JAX-RS contract of the experimental connectors service under
 * /connectors-experimental. It covers plugins, jobs, connector configs and their stores, security
 * filters, suggestions, directory listing and pipeline results. Apart from createServiceStatus,
 * every call returns a raw Response and takes configs and job actions as JSON strings, so the
 * entity types are fixed at run time rather than by the signatures. The string constants supply
 * the path template and query names the annotations share, and class-level @Produces and @Consumes
 * make JSON the default for any method that sets neither.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.rest.ServiceStatus;
import com.ixsadex.apollo.security.Subject;

import java.util.Set;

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

@ServiceName(ConnectorsClientResourceV4.SERVICE_NAME)
@Path(ConnectorsClientResourceV4.BASE_PATH)
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface ConnectorsClientResourceV4 extends AbstractClientResource {

  String SERVICE_NAME = "connectors-experimental";
  String BASE_PATH = "/" + SERVICE_NAME;

  /**
   * Parameter names used by the annotations below. Changing one renames that path or query
   * parameter on the wire for every method bound to it. Query names here are camel case, such as
   * removeOutput and waitTime, where the classic interface uses remove_output and wait_time.
   */
  String CONNECTOR_TYPE = "type";
  String CONNECTOR_ID = "id";
  String CONNECTOR_NAME = "connectorName";
  String BLOB_NAME = "blobName";
  String COLLECTION = "collection";
  String P_FORCE = "force";
  String P_REMOVE_OUTPUT = "removeOutput";
  String USERNAME = "username";
  String CONFIG_IDS = "configsIds";
  String INPUT = "input";
  String VALIDATE_ONLY = "validateOnly";
  String P_ABORT = "abort";
  String P_WAIT_TIME = "waitTime";

  @GET
  @Path("plugins/{" + CONNECTOR_TYPE + "}")
  @Produces(MediaType.APPLICATION_JSON)
  Response getConnectorInfo(@PathParam(CONNECTOR_TYPE) String connector) throws RESTError;

  @GET
  @Path("plugins")
  @Produces(MediaType.APPLICATION_JSON)
  Response getConnectorInfos() throws RESTError;

  /**
   * blobName is a query value that binds null when omitted. Install and uninstall differ only by
   * verb on the same path.
   */
  @PUT
  @Produces(MediaType.APPLICATION_JSON)
  @Path("plugins/{" + CONNECTOR_NAME + "}/source")
  Response installOrUpdatePlugin(
      @PathParam(CONNECTOR_NAME) String connectorName,
      @QueryParam(BLOB_NAME) String blobName
  );

  @DELETE
  @Produces(MediaType.APPLICATION_JSON)
  @Path("plugins/{" + CONNECTOR_NAME + "}/source")
  Response uninstallPlugin(@PathParam(CONNECTOR_NAME) String connectorName,
                           @QueryParam(BLOB_NAME) String blobName
  );

  /**
   * Two named job transitions. transitionJobState takes its action as a plain String body, so its
   * signature does not restrict the body to these names.
   */
  enum JobStateChangeAction {
    START, STOP;
  }

  /**
   * The unannotated String action is the JSON request body. abort and waitTime are primitives that
   * bind false and 0 when omitted.
   */
  @POST
  @Path("jobs/{" + CONNECTOR_ID + "}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  Response transitionJobState(@PathParam(CONNECTOR_ID) String configId,
                              @QueryParam(P_ABORT) boolean abort,
                              @QueryParam(P_WAIT_TIME) long waitTime,
                              String action) throws RESTError;

  @GET
  @Path("jobs")
  @Produces(MediaType.APPLICATION_JSON)
  Response listJobs(@QueryParam(CONNECTOR_TYPE) String type) throws RESTError;

  @GET
  @Path("jobs/{" + CONNECTOR_ID + "}")
  @Produces(MediaType.APPLICATION_JSON)
  Response getJobStatus(@PathParam(CONNECTOR_ID) String id) throws RESTError;

  @DELETE
  @Path("jobs")
  @Produces(MediaType.APPLICATION_JSON)
  Response finishAllJobs(@QueryParam(CONNECTOR_TYPE) String type,
                         @QueryParam(COLLECTION) String collection,
                         @QueryParam(P_ABORT) boolean abort,
                         @QueryParam(P_WAIT_TIME) long waitTime) throws RESTError;

  /**
   * config is the raw JSON body as a String. validateOnly is a primitive boolean and binds false
   * when absent.
   */
  @POST
  @Path("configs")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  Response addConnectorConfig(String config,
                              @QueryParam(VALIDATE_ONLY) boolean validateOnly) throws RESTError;

  @GET
  @Path("configs/{" + CONNECTOR_ID + "}")
  @Produces(MediaType.APPLICATION_JSON)
  Response getConnectorConfig(@PathParam(CONNECTOR_ID) String id) throws RESTError;

  @GET
  @Path("configs")
  @Produces(MediaType.APPLICATION_JSON)
  Response getConnectorConfigs(@QueryParam(COLLECTION) String collection) throws RESTError;

  @DELETE
  @Path("configs/{" + CONNECTOR_ID + "}/output")
  Response deleteContent(@PathParam(CONNECTOR_ID) String id)
      throws UnsupportedOperationException, RESTError;

  @PUT
  @Path("configs/{" + CONNECTOR_ID + "}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  Response updateConnectorConfig(@PathParam(CONNECTOR_ID) String id, String config) throws RESTError;

  @DELETE
  @Path("configs/{" + CONNECTOR_ID + "}")
  Response removeConnectorConfig(@PathParam(CONNECTOR_ID) String id,
                                 @QueryParam(P_FORCE) boolean force,
                                 @QueryParam(P_REMOVE_OUTPUT) boolean removeOutput) throws RESTError;

  @DELETE
  @Path("configs")
  Response removeConnectorConfigs(@QueryParam(COLLECTION) String collection,
                                  @QueryParam(P_FORCE) boolean force,
                                  @QueryParam(P_REMOVE_OUTPUT) boolean removeOutput) throws RESTError;

  @GET
  @Path("configs/{" + CONNECTOR_ID + "}/db")
  @Produces(MediaType.APPLICATION_JSON)
  Response getDb(@PathParam(CONNECTOR_ID) String id) throws RESTError;

  @DELETE
  @Path("configs/{" + CONNECTOR_ID + "}/db")
  Response dropDb(@PathParam(CONNECTOR_ID) String id,
                  @QueryParam(P_REMOVE_OUTPUT) boolean removeOutput) throws RESTError;

  /**
   * Same parameters as the classic getSecurityFilter, but on security-filter with a hyphen and
   * returning a raw Response.
   */
  @POST
  @Path("security-filter")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  Response getSecurityFilter(Subject subject,
                             @QueryParam("collectionIds") Set<String> collectionIds,
                             @QueryParam("datasources") Set<String> datasources) throws RESTError;

  @GET
  @Path("suggestions")
  @Produces(MediaType.APPLICATION_JSON)
  Response suggestConnectorConfig(@QueryParam(INPUT) String input) throws RESTError;

  /**
   * Directory listing lives at configs/{id}/directory here, rather than
   * datasources/{id}/getDirectoryItems as in the classic interface. The 180000 ms default is the
   * same.
   */
  @GET
  @Path("configs/{" + CONNECTOR_ID + "}/directory")
  @Produces(MediaType.APPLICATION_JSON)
  Response getDirectoryItems(@PathParam(CONNECTOR_ID) String id,
                             @QueryParam("pageStart") String pageStart,
                             @QueryParam("limit") Integer limit,
                             @QueryParam("maxWaitTimeMs") @DefaultValue("180000") Integer maxWaitTimeMs,
                             @QueryParam("path") String path) throws RESTError;

  @GET
  @Path("service/status")
  @Produces(MediaType.APPLICATION_JSON)
  ServiceStatus createServiceStatus();

  @GET
  @Path("content/{id}/pipeline")
  @Produces(MediaType.APPLICATION_JSON)
  Response getPipelineResults(@PathParam(CONNECTOR_ID) String id,
                              @QueryParam("limit") Integer limit,
                              @QueryParam("wait") Integer wait,
                              @QueryParam("refresh") Boolean refresh,
                              @QueryParam("maxFieldLength") @DefaultValue("1024") Integer maxFieldLength,
                              @QueryParam("excludeBinaryFields") Boolean excludeBinaryFields,
                              @QueryParam("pipelineId") String pipelineId,
                              @QueryParam("parserId") String parserId,
                              @Context RequestParams requestParams
  ) throws RESTError;
}
