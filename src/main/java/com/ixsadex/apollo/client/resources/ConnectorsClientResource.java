/*
 * Declares the JAX-RS contract for the /connectors service, grouped by path prefix. plugins covers
 * connector types, plugin install and per-connector state; jobs starts, reports and stops runs;
 * datasources manages definitions, document samples, crawl database tables and items. history,
 * security_filter, suggestions and usage each serve one narrower concern. The class-level
 * @Produces and @Consumes make JSON the default in both directions unless a method overrides them.
 * Templates such as {id} use the default single-segment pattern, so an id containing a slash
 * matches none of these paths. Several paths are shared and told apart only by HTTP method, for
 * example jobs/{id} with POST, GET and DELETE.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.DatasourceValidationException;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.InputStream;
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

@ServiceName("connectors")
@Path("/connectors")
@Produces({ MediaType.APPLICATION_JSON })
@Consumes({ MediaType.APPLICATION_JSON })
public
interface ConnectorsClientResource
        extends AbstractClientResource
{

    // GET on the bare /connectors path returns the connector type names as a Set.
    // getConnectorTypes serves the names under plugins as a raw Response instead.
    @GET @Produces(MediaType.APPLICATION_JSON)
    public Set<String> getConnectorTypes0()
            throws RESTError;

    @GET @Path("plugins") @Produces(MediaType.APPLICATION_JSON) @ApiOperation(value="Return a JSON list of connector names")
    public Response getConnectorTypes()
            throws RESTError;

    @GET @Path("pluginsByCategory") @Produces(MediaType.APPLICATION_JSON)
    public Response getConnectorTypesByCategory()
            throws RESTError;

    // PUT installs or updates a plugin, and DELETE on the same path removes it. blobName and
    // version are plain query values that arrive null when omitted.
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("plugins/{connectorName}/source")
    public Response installOrUpdatePlugin(@PathParam("connectorName") String pluginName,
                                          @QueryParam("blobName") String blobName, @QueryParam("version") String version);

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("plugins/{connectorName}/source")
    public Response uninstallPlugin(@PathParam("connectorName") String pluginName,
                                    @QueryParam("blobName") String blobName, @QueryParam("version") String version);

    // GET on plugins/{connector} returns the plugin types as a Set, while a PUT on that same path
    // reaches setClosing. The types and types/{type} subpaths return the schema list and a single
    // schema as Responses.
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("plugins/{connector}")
    @ApiOperation(value="Returns a list of supported plugin types for a specific connector")
    public Set<String> getConnectorSpecs0(@ApiParam(value="The connector name") @PathParam("connector") String connector)
            throws RESTError;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("plugins/{connector}/types")
    @ApiOperation(value="Returns a list of supported plugin types for a specific connector")
    public Response getConnectorSchemaTypes(@ApiParam(value="The connector name") @PathParam("connector") String connector)
            throws RESTError;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("plugins/{connector}/types/{type}")
    public Response getConnectorSchemaType(@PathParam("connector") String connector, @PathParam("type") String type)
            throws RESTError;

    // close is a primitive with no @DefaultValue, so an omitted close arrives as false; an omitted
    // collection arrives as null. The void return yields 204 No Content.
    @PUT
    @Path("plugins/{connector}")
    public void setClosing(@PathParam("connector") String connector, @QueryParam("collection") String collection, @QueryParam("close") boolean close)
            throws RESTError;

    // The JSON object in the response is bound to a Map with String keys. Values are left as
    // Object, so nested JSON keeps whatever shape the provider produces.
    @PUT
    @Path("plugins/{connector}/state")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, Object> reset(@PathParam("connector") String connector, @QueryParam("collection") String collection)
            throws RESTError;

    // POST creates and starts a job for the datasource named by id. GET on the same path returns
    // that job's status, and DELETE stops it.
    @POST
    @Path("jobs/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value="Create and start a job")
    public Response startJob(@ApiParam(value="The datasource name") @PathParam("id") String id)
            throws RESTError;

    @GET @Path("jobs") @Produces(MediaType.APPLICATION_JSON)
    public Response listJobs(@QueryParam("connector") String connector)
            throws RESTError;

    @GET @Path("jobs/{id}") @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value="Return the status of a job")
    public Response getJobStatus(@ApiParam(value="The datasource name") @PathParam("id") String id)
            throws RESTError;

    @GET
    @Path("jobs/{id}/pipeline")
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, Object> getPipelineStats(@PathParam("id") String id)
            throws RESTError;

    // abort and wait_time are primitives without defaults, so omitting them gives false and 0. The
    // boolean result is written as a bare JSON true or false.
    @DELETE
    @Path("jobs/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value="Stop a job")
    public boolean stopJob(@ApiParam(value="The datasource name") @PathParam("id") String id,
                           @ApiParam(value="Whether to stop the job or not") @QueryParam("abort") boolean abort,
                           @ApiParam(value="The time to wait before aborting a job") @QueryParam("wait_time") long waitTime)
            throws RESTError;

    // DELETE on jobs with no id segment. abort and wait_time fall back to false and 0 as in
    // stopJob, while connector and collection are null when absent.
    @DELETE @Path("jobs") @Produces(MediaType.APPLICATION_JSON)
    public Response finishAllJobs(@QueryParam("connector") String connector,
                                  @QueryParam("collection") String collection,
                                  @QueryParam("abort") boolean abort,
                                  @QueryParam("wait_time") long waitTime)
            throws RESTError;

    // The unannotated String parameter is the JSON request body holding the datasource definition.
    // validate is true unless the caller passes validate=false.
    @POST @Path("datasources") @Consumes(MediaType.APPLICATION_JSON) @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value="Create a new datasource")
    public Response addDataSource(String dataSource,
                                  @DefaultValue("true") @QueryParam("validate") boolean validate)
            throws RESTError;

    @GET
    @Path("datasources/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value="Return the definitions of all datasources for that collection.")
    public Response getDataSource(@ApiParam(value="The datasource ID") @PathParam("id") String id)
            throws RESTError;

    @GET @Path("datasources") @Produces(MediaType.APPLICATION_JSON)
    public Response getDataSources(@QueryParam("collection") String collection)
            throws RESTError;

    // force and remove_output are false when omitted. The void return yields 204 No Content.
    @DELETE @Path("datasources/{id}") @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value="Deletes a datasource using the datasource's ID")
    public void removeDataSource(@ApiParam(value="The datasource name") @PathParam("id") String id,
                                 @ApiParam(value="Whether to abort jobs before deleting or not") @QueryParam("force") boolean force,
                                 @QueryParam("remove_output") boolean removeOutput)
            throws RESTError;

    // limit, wait, refresh and excludeBinaryFields are wrapper types with no default, so each is
    // null when omitted. maxFieldLength becomes 1024 when absent.
    @GET
    @Path("datasources/{id}/sample")
    @Produces(MediaType.APPLICATION_JSON)
    public Response datasourceDocsSample(@PathParam("id") String id,
                                         @QueryParam("limit") Integer limit,
                                         @QueryParam("wait") Integer wait,
                                         @QueryParam("refresh") Boolean refresh,
                                         @QueryParam("maxFieldLength") @DefaultValue("1024") Integer maxFieldLength,
                                         @QueryParam("excludeBinaryFields") Boolean excludeBinaryFields)
            throws RESTError;

    // Takes the same query values as datasourceDocsSample, with the same null and 1024 defaults,
    // plus pipeline and parserId. The request's parameters are also injected as RequestParams
    // through @Context, rather than parsed from one named key.
    @GET
    @Path("datasources/{id}/sample/pipeline-debug")
    @Produces(MediaType.APPLICATION_JSON)
    public Response datasourceDocsSamplePipelineDebug(@PathParam("id") String id,
                                                      @QueryParam("limit") Integer limit,
                                                      @QueryParam("wait") Integer wait,
                                                      @QueryParam("refresh") Boolean refresh,
                                                      @QueryParam("maxFieldLength") @DefaultValue("1024") Integer maxFieldLength,
                                                      @QueryParam("excludeBinaryFields") Boolean excludeBinaryFields,
                                                      @QueryParam("pipeline") String pipeline,
                                                      @QueryParam("parserId") String parserId,
                                                      @Context RequestParams requestParams)
            throws RESTError;

    // maxWaitTimeMs defaults to 180000, that is 180 seconds or three minutes. pageToken, limit and
    // path stay null when omitted.
    @GET
    @Path("datasources/{id}/getDirectoryItems")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDirectoryItems(@PathParam("id") String id,
                                      @QueryParam("pageToken") String pageToken,
                                      @QueryParam("limit") Integer limit,
                                      @QueryParam("maxWaitTimeMs") @DefaultValue("180000") Integer maxWaitTimeMs,
                                      @QueryParam("path") String path)
            throws RESTError;

    // DELETE on datasources without an id, keyed by the collection query value. force and
    // remove_output default to false, as in removeDataSource.
    @DELETE @Path("datasources") @Produces(MediaType.APPLICATION_JSON)
    public Response removeDataSources(@QueryParam("collection") String collection,
                                      @QueryParam("force") boolean force,
                                      @QueryParam("remove_output") boolean removeOutput)
            throws RESTError;

    // Reads the body and validate flag in the same way as addDataSource. It declares
    // DatasourceValidationException alongside RESTError.
    @PUT @Path("datasources/{id}") @Consumes(MediaType.APPLICATION_JSON) @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value="Update existing datasource")
    public Response updateDataSource(@ApiParam(value="The datasource name") @PathParam("id") String id,
                                     String dataSource,
                                     @ApiParam(value="Validate when updating datasource") @DefaultValue("true")
                                     @QueryParam("validate") boolean validate)
            throws DatasourceValidationException, RESTError;

    // UnsupportedOperationException is unchecked, so listing it in throws only documents it for
    // callers; it does not force them to catch it.
    @DELETE @Path("datasources/{id}/output")
    @ApiOperation(value="Delete existing datasource")
    public void deleteOutputData(@PathParam("id") String id)
            throws UnsupportedOperationException, RESTError;

    // GET on datasources/{id}/db returns a JSON object as a Map. DELETE on the same path is
    // dropDb, whose remove_output is false when omitted.
    @GET
    @Path("datasources/{id}/db")
    @ApiOperation(value="Return crawl database statistics associated with specific datasource")
    public Map<String, Object> getDb(@ApiParam(value="The datasource name") @PathParam("id") String id)
            throws RESTError;

    @DELETE
    @Path("datasources/{id}/db")
    public void dropDb(@PathParam("id") String id,
                       @QueryParam("remove_output") boolean removeOutput)
            throws RESTError;

    @GET
    @Path("datasources/{id}/db/{table}")
    @ApiOperation(value="Return the table statistics")
    public Map<String, Object> getTableStats(@ApiParam(value="The datasource name") @PathParam("id") String id,
                                             @ApiParam(value="The database table name") @PathParam("table") String table)
            throws RESTError;

    // Drops a table and reports the outcome as a bare JSON boolean. GET on the same path is
    // getTableStats.
    @DELETE @Path("datasources/{id}/db/{table}") @ApiOperation(value="Drop the table and clear its data")
    public boolean dropTable(@ApiParam(value="The datasource name") @PathParam("id") String id,
                             @ApiParam(value="The database table name") @PathParam("table") String table)
            throws RESTError;

    // rows is a primitive int, so omitting it yields 0. start is passed as text and is null when
    // omitted.
    @GET
    @Path("datasources/{id}/db/{table}/items")
    public Map<String, Object> getItems(@PathParam("id") String id,
                                        @PathParam("table") String table,
                                        @QueryParam("start") String start,
                                        @QueryParam("rows") int rows)
            throws RESTError;

    // Declared as Object, so the body may be any JSON value the provider can read. DELETE on the
    // same path is deleteItem.
    @GET
    @Path("datasources/{id}/db/{table}/items/{item}")
    @ApiOperation(value="Return information about an item or items")
    public Object getItem(@ApiParam(value="The datasource name") @PathParam("id") String id,
                          @ApiParam(value="The database table name") @PathParam("table") String table,
                          @ApiParam(value="The item name") @PathParam("item") String item)
            throws RESTError;

    @DELETE
    @Path("datasources/{id}/db/{table}/items/{item}")
    @ApiOperation(value="Removes information about item from the Crawl Database only")
    public void deleteItem(@ApiParam(value="The datasource name") @PathParam("id") String id,
                           @ApiParam(value="The database table name") @PathParam("table") String table,
                           @ApiParam(value="The item name") @PathParam("item") String item)
            throws RESTError;

    // PUT with the datasource JSON as the unannotated body. remove_unknown_props and verify_access
    // are both false unless set.
    @PUT @Path("validation") @Consumes(MediaType.APPLICATION_JSON) @Produces(MediaType.APPLICATION_JSON)
    public Response validateDataSource(@QueryParam("remove_unknown_props") boolean removeUnknownProps,
                                       @QueryParam("verify_access") boolean verifyAccess,
                                       String dataSource)
            throws DatasourceValidationException, RESTError;

    // cumulative is false when omitted. The result is a JSON array of objects, each bound to a
    // Map.
    @GET
    @Path("history/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value="Return the history of that datasource")
    public List<Map<String, Object>> getHistory(@ApiParam(value="Whether to return return a cumulative summary of the datasource runs or not") @QueryParam("cumulative") boolean cumulative,
                                                @ApiParam(value="The datasource name") @PathParam("id") String id)
            throws RESTError;

    @DELETE @Path("history/{id}")
    @ApiOperation(value="Delete the history of that datasource")
    public void removeHistory(@ApiParam(value="The datasource name") @PathParam("id") String id)
            throws RESTError;

    // Repeated datasources values are collected in order, so ?datasources=a&datasources=b gives
    // [a, b]; with none, the list is empty. The username query value binds to userId.
    @GET
    @Path("security_filter/{collection}")
    @Produces({ MediaType.APPLICATION_JSON })
    @Deprecated
    public SecurityFilter buildSecurityFilter(@PathParam("collection") String collection,
                                              @QueryParam("username") String userId,
                                              @QueryParam("datasources") List<String> datasources)
            throws RESTError;

    // POST on the same path as buildSecurityFilter. It reads a Subject from the JSON body instead
    // of a username, while the collection still comes from the path.
    @POST
    @Path("security_filter/{collection}")
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    @Deprecated
    public SecurityFilter buildSecurityFilterFromSubject(Subject subject,
                                                         @PathParam("collection") String collectionId,
                                                         @QueryParam("datasources") List<String> datasourceIds)
            throws RESTError;

    // Collections come as repeated collectionIds query values rather than a path segment. Both
    // collectionIds and datasources bind to Sets, so a value given twice counts once.
    @POST
    @Path("security_filter")
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    public SecurityFilter getSecurityFilter(Subject subject,
                                            @QueryParam("collectionIds") Set<String> collectionIds,
                                            @QueryParam("datasources") Set<String> datasources)
            throws RESTError;

    @GET
    @Path("suggestions/datasources")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response suggestDataSourceConfig(@QueryParam("input") String input)
            throws RESTError;

    // Returns a JSON object whose values are whole numbers, bound to Long, keyed by String.
    @GET
    @Path("usage")
    @Produces({ MediaType.APPLICATION_JSON })
    public Map<String,Long> getUsageNumbers()
            throws RESTError;

    // This method, uploadResource, deleteResource and openResource all sit under
    // plugins/{connector}/resources and are all deprecated. They are told apart by HTTP method and
    // by the name segment.
    @Deprecated
    @GET @Path("plugins/{connector}/resources") @Produces(MediaType.APPLICATION_JSON)
    public Response listResources(@PathParam("connector") String connector,
                                  @QueryParam("collection") String collection,
                                  @QueryParam("id") String id)
            throws RESTError;

    // Overrides the class-level JSON @Consumes with multipart form data. All parts arrive together
    // as one FormDataMultiPart from the Jersey multipart module, and the void return yields 204 No
    // Content.
    @Deprecated
    @POST @Path("plugins/{connector}/resources/{name}") @Consumes(MediaType.MULTIPART_FORM_DATA)
    public void uploadResource(@PathParam("connector") String connector,
                               @PathParam("name") String name,
                               @QueryParam("collection") String collection,
                               @QueryParam("id") String id,
                               FormDataMultiPart formData)
            throws RESTError;

    @Deprecated
    @DELETE @Path("plugins/{connector}/resources/{name}")
    public void deleteResource(@PathParam("connector") String connector,
                               @PathParam("name") String name,
                               @QueryParam("collection") String collection,
                               @QueryParam("id") String id)
            throws RESTError;

    // Returns the resource content as an InputStream. No method-level @Produces is given, so the
    // class-level JSON media type applies to the response.
    @Deprecated
    @GET @Path("plugins/{connector}/resources/{name}")
    public InputStream openResource(@PathParam("connector") String connector,
                                    @PathParam("name") String name,
                                    @QueryParam("collection") String collection,
                                    @QueryParam("id") String id)
            throws RESTError;
}
