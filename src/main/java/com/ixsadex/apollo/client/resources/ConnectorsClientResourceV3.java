/*
 * Declares the client-side JAX-RS contract for the classic connectors service, tagged with service
 * name connectors-classic, where each method maps an HTTP verb and a path under
 * /connectors-classic to typed arguments and results. The calls cover plugin install and listing,
 * job start, status and stop, datasource configuration, each datasource's tables and items, crawl
 * history, plugin resources, security filters, suggestions, usage counts and node assignment.
 * Several paths belong to more than one method and are told apart only by HTTP verb, so an edit to
 * a path or verb must keep each verb and path pair unique. Unannotated parameters are request
 * bodies and annotated ones bind from the path, query or request context.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.rest.ServiceStatus;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.DatasourceValidationException;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.DirectoryItemResults;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.models.PluginInstallActionStatus;
import com.ixsadex.connectors.models.Resource;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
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

import org.glassfish.jersey.media.multipart.FormDataMultiPart;

@ServiceName("connectors-classic")
@Path("/connectors-classic")
public interface ConnectorsClientResourceV3 extends AbstractClientResource {

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  Set<String> getConnectorTypes0() throws RESTError;

  @GET
  @Path("plugins")
  @Produces(MediaType.APPLICATION_JSON)
  Set<String> getConnectorTypes() throws RESTError;

  /**
   * The result nests three levels: an outer map keyed by string, whose values map strings to
   * collections of string-to-string maps. The interface does not fix what the keys mean.
   */
  @GET
  @Path("pluginsByCategory")
  @Produces(MediaType.APPLICATION_JSON)
  Map<String, Map<String, Collection<Map<String, String>>>> getConnectorTypesByCategory() throws RESTError;

  /**
   * installOrUpdatePlugin and uninstallPlugin share plugins/{connectorName}/source and differ only
   * by verb, PUT versus DELETE. Both return a list of PluginInstallActionStatus values, and
   * neither declares RESTError.
   */
  @PUT
  @Produces(MediaType.APPLICATION_JSON)
  @Path("plugins/{connectorName}/source")
  List<PluginInstallActionStatus> installOrUpdatePlugin(@PathParam("connectorName") String connectorName);

  @DELETE
  @Produces(MediaType.APPLICATION_JSON)
  @Path("plugins/{connectorName}/source")
  List<PluginInstallActionStatus> uninstallPlugin(@PathParam("connectorName") String connectorName);

  /**
   * GET on plugins/{connector}; setClosing below uses the same path with PUT, so the verb alone
   * picks the method.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("plugins/{connector}")
  Set<String> getConnectorSpecs0(@PathParam("connector") String connector) throws RESTError;

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("plugins/{connector}/types")
  Set<String> getConnectorSchemaTypes(@PathParam("connector") String connector) throws RESTError;

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("plugins/{connector}/types/{type}")
  String getConnectorSchemaType(@PathParam("connector") String connector,
                                @PathParam("type") String type) throws RESTError;

  /**
   * close is a primitive boolean, so a request that omits the close query value binds false under
   * JAX-RS.
   */
  @PUT
  @Path("plugins/{connector}")
  void setClosing(@PathParam("connector") String connector,
                  @QueryParam("collection") String collection,
                  @QueryParam("close") boolean close) throws RESTError;

  @PUT
  @Path("plugins/{connector}/state")
  @Produces(MediaType.APPLICATION_JSON)
  Map<String, Object> reset(
      @PathParam("connector") String connectorType,
      @QueryParam("collection") String collection
  ) throws RESTError;

  /**
   * jobs/{id} carries three verbs: POST starts a job, GET reads its status and DELETE stops it.
   * Here the path value is bound as datasourceId.
   */
  @POST
  @Path("jobs/{id}")
  @Produces(MediaType.APPLICATION_JSON)
  JobStatus startJob(@PathParam("id") String datasourceId) throws RESTError;

  @GET
  @Path("jobs")
  @Produces(MediaType.APPLICATION_JSON)
  List<JobStatus> listJobs(@QueryParam("connector") String connector) throws RESTError;

  @GET
  @Path("jobs/{id}")
  @Produces(MediaType.APPLICATION_JSON)
  JobStatus getJobStatus(@PathParam("id") String id) throws RESTError;

  @GET
  @Path("jobs/{id}/pipeline")
  @Produces(MediaType.APPLICATION_JSON)
  Map<String, Object> getPipelineStats(@PathParam("id") String id) throws RESTError;

  /**
   * abort and waitTime are primitives, so absent query values arrive as false and 0. The query
   * name is the snake case wait_time.
   */
  @DELETE
  @Path("jobs/{id}")
  @Produces(MediaType.APPLICATION_JSON)
  boolean stopJob(@PathParam("id") String id,
                  @QueryParam("abort") boolean abort,
                  @QueryParam("wait_time") long waitTime) throws RESTError;

  /**
   * Collection-wide counterpart of stopJob on DELETE jobs, narrowed by connector and collection
   * query values. The fully qualified connectors Error type keeps it apart from java.lang.Error.
   */
  @DELETE
  @Path("jobs")
  @Produces(MediaType.APPLICATION_JSON)
  List<com.ixsadex.connectors.Error> finishAllJobs(@QueryParam("connector") String connector,
                                                      @QueryParam("collection") String collection,
                                                      @QueryParam("abort") boolean abort,
                                                      @QueryParam("wait_time") long waitTime) throws RESTError;

  /**
   * The unannotated DataSource parameter is the JSON request body. validate defaults to true when
   * the query value is absent, so a caller must send validate=false to turn it off.
   */
  @POST
  @Path("datasources")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  DataSource addDataSource(DataSource dataSource, @DefaultValue("true") @QueryParam("validate") boolean validate)
      throws RESTError;

  @GET
  @Path("datasources/{id}")
  @Produces(MediaType.APPLICATION_JSON)
  DataSource getDataSource(@PathParam("id") String id) throws RESTError;

  @GET
  @Path("datasources")
  @Produces(MediaType.APPLICATION_JSON)
  List<DataSource> getDataSources(@QueryParam("collection") String collection) throws RESTError;

  /**
   * Deletes one datasource by id; removeDataSources below works on the bare datasources path with
   * a collection filter. In both, force and remove_output are primitive booleans that default to
   * false.
   */
  @DELETE
  @Path("datasources/{id}")
  @Produces(MediaType.APPLICATION_JSON)
  void removeDataSource(@PathParam("id") String id,
                        @QueryParam("force") boolean force,
                        @QueryParam("remove_output") boolean removeOutput) throws RESTError;

  @GET
  @Path("datasources/{id}/sample")
  @Produces(MediaType.APPLICATION_JSON)
  List<PipelineDocument> datasourceDocsSample(@PathParam("id") String id,
                                              @QueryParam("limit") Integer limit,
                                              @QueryParam("wait") Integer wait,
                                              @QueryParam("refresh") Boolean refresh,
                                              @QueryParam("maxFieldLength") @DefaultValue("1024") Integer maxFieldLength,
                                              @QueryParam("excludeBinaryFields") Boolean excludeBinaryFields)
      throws RESTError;

  @GET
  @Path("datasources/{id}/sample/pipeline-debug")
  @Produces(MediaType.APPLICATION_JSON)
  IndexPipelineClientResource.IndexPipelineDebugResponse datasourceDocsSamplePipelineDebug(@PathParam("id") String id,
                                                               @QueryParam("limit") Integer limit,
                                                               @QueryParam("wait") Integer wait,
                                                               @QueryParam("refresh") Boolean refresh,
                                                               @QueryParam("maxFieldLength")
                                                               @DefaultValue("1024") Integer maxFieldLength,
                                                               @QueryParam("excludeBinaryFields")
                                                                   Boolean excludeBinaryFields,
                                                               @QueryParam("pipeline") String pipeline,
                                                               @QueryParam("parserId") String parserId,
                                                               @Context RequestParams requestParams)
      throws RESTError;

  /**
   * maxWaitTimeMs defaults to 180000 when absent. pageStart is passed as a String, and limit is a
   * boxed Integer that is null when omitted.
   */
  @GET
  @Path("datasources/{id}/getDirectoryItems")
  @Produces(MediaType.APPLICATION_JSON)
  DirectoryItemResults getDirectoryItems(@PathParam("id") String id,
                                         @QueryParam("pageStart") String pageStart,
                                         @QueryParam("limit") Integer limit,
                                         @QueryParam("maxWaitTimeMs") @DefaultValue("180000") Integer maxWaitTimeMs,
                                         @QueryParam("path") String path)
      throws RESTError;

  /**
   * Returns the results as a list of strings, unlike removeDataSource above, which returns
   * nothing.
   */
  @DELETE
  @Path("datasources")
  @Produces(MediaType.APPLICATION_JSON)
  List<String> removeDataSources(@QueryParam("collection") String collection,
                                 @QueryParam("force") boolean force,
                                 @QueryParam("remove_output") boolean removeOutput) throws RESTError;

  /**
   * PUT on datasources/{id} with the new DataSource as body. validate defaults to true as in
   * addDataSource, and DatasourceValidationException is declared alongside RESTError.
   */
  @PUT
  @Path("datasources/{id}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  boolean updateDataSource(@PathParam("id") String id, DataSource dataSource,
                           @DefaultValue("true") @QueryParam("validate") boolean validate)
      throws DatasourceValidationException, RESTError;

  /**
   * The throws clause names UnsupportedOperationException, which is unchecked, so callers are not
   * forced to handle it.
   */
  @DELETE
  @Path("datasources/{id}/output")
  void deleteOutputData(@PathParam("id") String id) throws UnsupportedOperationException, RESTError;

  @GET
  @Path("datasources/{id}/db")
  Map<String, Object> getDb(@PathParam("id") String id) throws RESTError;

  /**
   * remove_output is a primitive boolean and binds false when omitted.
   */
  @DELETE
  @Path("datasources/{id}/db")
  void dropDb(@PathParam("id") String id, @QueryParam("remove_output") boolean removeOutput) throws RESTError;

  @GET
  @Path("datasources/{id}/db/{table}")
  Map<String, Object> getTableStats(@PathParam("id") String id,
                                    @PathParam("table") String table) throws RESTError;

  @DELETE
  @Path("datasources/{id}/db/{table}")
  boolean dropTable(@PathParam("id") String id, @PathParam("table") String table) throws RESTError;

  /**
   * rows is a primitive int, so an omitted rows query binds 0. start is passed as a String.
   */
  @GET
  @Path("datasources/{id}/db/{table}/items")
  Map<String, Object> getItems(@PathParam("id") String id, @PathParam("table") String table,
                               @QueryParam("start") String start, @QueryParam("rows") int rows) throws RESTError;

  /**
   * Declared as Object, so the interface does not fix the shape of a single item.
   */
  @GET
  @Path("datasources/{id}/db/{table}/items/{item}")
  Object getItem(@PathParam("id") String id, @PathParam("table") String table,
                 @PathParam("item") String item) throws RESTError;

  @DELETE
  @Path("datasources/{id}/db/{table}/items/{item}")
  void deleteItem(@PathParam("id") String id, @PathParam("table") String table,
                  @PathParam("item") String item) throws RESTError;

  /**
   * PUT validation with the DataSource as body. The two boolean flags bind false when omitted. The
   * body comes last here and first in addDataSource, because its position in the signature does
   * not affect binding.
   */
  @PUT
  @Path("validation")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  DataSource validateDataSource(@QueryParam("remove_unknown_props") boolean removeUnknownProps,
                                @QueryParam("verify_access") boolean verifyAccess,
                                DataSource dataSource) throws RESTError;

  /**
   * cumulative comes before the path id in the signature. As a primitive boolean it binds false
   * when absent.
   */
  @GET
  @Path("history/{id}")
  @Produces(MediaType.APPLICATION_JSON)
  List<Map<String, Object>> getHistory(@QueryParam("cumulative") boolean cumulative,
                                       @PathParam("id") String datasourceId) throws RESTError;

  @DELETE
  @Path("history/{id}")
  void removeHistory(@PathParam("id") String datasourceId) throws RESTError;

  /**
   * The four deprecated resource calls share plugins/{connector}/resources. Each one addresses its
   * target by the connector path value plus collection and id query values.
   */
  @Deprecated
  @GET
  @Path("plugins/{connector}/resources")
  @Produces(MediaType.APPLICATION_JSON)
  List<Resource> listResources(@PathParam("connector") String connector,
                               @QueryParam("collection") String collection,
                               @QueryParam("id") String connectorId) throws RESTError;

  /**
   * Consumes multipart form data, so the uploaded content travels in FormDataMultiPart rather than
   * as JSON.
   */
  @Deprecated
  @POST
  @Path("plugins/{connector}/resources/{name}")
  @Consumes(MediaType.MULTIPART_FORM_DATA)
  void uploadResource(@PathParam("connector") String connector,
                      @PathParam("name") String name,
                      @QueryParam("collection") String collection,
                      @QueryParam("id") String connectorId,
                      FormDataMultiPart formData) throws RESTError;

  @Deprecated
  @DELETE
  @Path("plugins/{connector}/resources/{name}")
  void deleteResource(@PathParam("connector") String connector,
                      @PathParam("name") String name,
                      @QueryParam("collection") String collection,
                      @QueryParam("id") String connectorId) throws RESTError;

  @Deprecated
  @GET
  @Path("plugins/{connector}/resources/{name}")
  InputStream openResource(@PathParam("connector") String connector,
                           @PathParam("name") String name,
                           @QueryParam("collection") String collection,
                           @QueryParam("id") String connectorId) throws RESTError;

  /**
   * GET and POST on security_filter/{collection} are both deprecated. The GET form takes a
   * username query value, the POST form a Subject body, and repeated datasources query values bind
   * into the List.
   */
  @GET
  @Path("security_filter/{collection}")
  @Produces(MediaType.APPLICATION_JSON)
  @Deprecated
  SecurityFilter buildSecurityFilter(@PathParam("collection") String collection,
                                     @QueryParam("username") String user,
                                     @QueryParam("datasources") List<String> datasources) throws RESTError;

  @POST
  @Path("security_filter/{collection}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Deprecated
  SecurityFilter buildSecurityFilterFromSubject(Subject subject,
                                                @PathParam("collection") String collection,
                                                @QueryParam("datasources") List<String> datasources)
      throws RESTError;

  /**
   * The non-deprecated form on the bare security_filter path. collectionIds and datasources bind
   * as Sets, so repeated identical query values collapse into one entry.
   */
  @POST
  @Path("security_filter")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  SecurityFilter getSecurityFilter(Subject subject,
                                   @QueryParam("collectionIds") Set<String> collectionIds,
                                   @QueryParam("datasources") Set<String> datasources) throws RESTError;

  /**
   * Returns a raw Response, so the status and entity type are set for each call rather than by the
   * signature.
   */
  @GET
  @Path("suggestions/datasources")
  @Produces(MediaType.APPLICATION_JSON)
  Response suggestDataSourceConfig(@QueryParam("input") String input) throws RESTError;

  @GET
  @Path("usage")
  @Produces(MediaType.APPLICATION_JSON)
  Map<String, Long> getUsageNumbers() throws RESTError;

  /**
   * Besides the two plugin install calls, this is the only method here that declares no RESTError.
   */
  @GET
  @Path("service/status")
  @Produces(MediaType.APPLICATION_JSON)
  ServiceStatus createServiceStatus();

  /**
   * node_assignment: GET reads the node, PUT with a {node} segment assigns one, and DELETE without
   * a node clears it.
   */
  @GET
  @Path("datasources/{id}/node_assignment")
  @Produces(MediaType.APPLICATION_JSON)
  Response getAssignedDatasourceNode(@PathParam("id") String id) throws RESTError;

  @PUT
  @Path("datasources/{id}/node_assignment/{node}")
  @Produces(MediaType.APPLICATION_JSON)
  void assignDatasourceNode(@PathParam("id") String id, @PathParam("node") String node) throws RESTError;

  @DELETE
  @Path("datasources/{id}/node_assignment")
  @Produces(MediaType.APPLICATION_JSON)
  void unassignDatasourceNode(@PathParam("id") String id) throws RESTError;

}
