/*
 * Declares the JAX-RS contract for query rewrites under /query-rewrite, with JSON as the default
 * body type. The calls fall into four groups: per-type status and JSON schemas; instances for
 * create, list, read, update, delete and bulk changes; search over the staging collection; and
 * publish or rollback of changes not yet deployed. Every method takes the context query parameter,
 * and all but the status and schema calls also take editSessionId. None of these String query
 * parameters has a @DefaultValue, so an absent one arrives as null.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.QueryRewrite;
import com.ixsadex.apollo.common.models.QueryRewriteTypeStatus;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.solr.client.SearchAPI;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

@Path("/query-rewrite")
@ServiceName("query-rewrite")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface QueryRewriteClientResource extends AbstractClientResource {

    /**
     * JAX-RS ranks literal paths above templates. So GET /query-rewrite/schema reaches getSchema,
     * GET /query-rewrite/instances reaches list, and GET /query-rewrite/search reaches search;
     * none of those words ever arrives here as a type. Any other single segment, such as rule, is
     * passed through, and this signature does not check it.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{type}")
    @ApiOperation(value = "Get status information for a specific query rewrite type (\"rule\", \"spell\", \"phrase\", \"synonym\", or \"tail\")")
    QueryRewriteTypeStatus getQueryRewriteTypeStatus(@ApiParam("The current Fusion application Id") @QueryParam("context") String context,
                                                     @ApiParam("The type of query rewrite") @PathParam("type") String type) throws RESTError;

    /**
     * The same ranking applies to PUT: /query-rewrite/instances goes to doBulkOperation and
     * /query-rewrite/publish goes to publish, so neither reaches this method. The JSON body
     * carries the new status.
     */
    @PUT
    @Path("{type}")
    @ApiOperation(value = "Update the enabled status of a query rewrite type")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    QueryRewriteTypeStatus updateQueryRewriteTypeEnabled(@ApiParam("The current Fusion application Id") @QueryParam("context") String context,
                                                         @ApiParam("The type of query rewrite") @PathParam("type") String type,
                                                         @ApiParam("The new status to be updated") QueryRewriteTypeStatus status) throws RESTError;

    @GET
    @Path("schema")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation("Get the JSON schema for creating a query rewrite object")
    ObjectType getSchema(@ApiParam("The current Fusion application Id") @QueryParam("context") String context) throws RESTError;

    /**
     * {type} here is a single path segment, so GET /query-rewrite/schema/rule lands on this method
     * with type bound to rule.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("schema/{type}")
    @ApiOperation(value = "Get the JSON schema for creating a specific type of object, such as a rule")
    public ObjectType getSchemaType(@ApiParam("The current Fusion application Id") @QueryParam("context") String context,
                                                @ApiParam("The type of query rewrite") @PathParam("type") String type) throws RESTError;

    /**
     * POST to instances creates one rewrite from the JSON body and returns a QueryRewrite. The
     * same instances path serves list on GET and doBulkOperation on PUT.
     */
    @POST
    @Path("instances")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Create a new query rewrite")
    QueryRewrite create(@ApiParam("The current Fusion application Id") @QueryParam("context") String context,
                        @ApiParam("The current user session Id") @QueryParam("editSessionId") String editSessionId,
                        @ApiParam("The content body of created query rewrite") QueryRewrite queryRewrite) throws RESTError;

    /**
     * Only context and editSessionId are bound by name. Filter or paging parameters are not
     * declared, and the injected UriInfo exposes the full request URI, including its query string.
     */
    @GET
    @Path("instances")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "List query rewrite instances for an application")
    List<QueryRewrite> list(@ApiParam("The current Fusion application Id") @QueryParam("context") String context,
                            @ApiParam("The current user session Id") @QueryParam("editSessionId") String editSessionId,
                            @Context UriInfo ui) throws RESTError;

    /**
     * The body must be a JSON object whose every value is an array. The array elements bind as
     * plain Objects, so this signature checks nothing about their shape.
     */
    @PUT
    @Path("instances")
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Update or delete multiple objects")
    void doBulkOperation(@ApiParam("The current Fusion application Id") @QueryParam("context") String context,
                         @ApiParam("The current user session Id") @QueryParam("editSessionId") String editSessionId,
                         @ApiParam("The content body of operation-object mapping") Map<String, List<Object>> operations) throws RESTError;

    /**
     * instances/{id} takes exactly one path segment, so an id that contains a slash matches none
     * of the instance methods.
     */
    @GET
    @Path("instances/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Get details for an existing query rewrite")
    QueryRewrite getQueryRewrite(@ApiParam("The current Fusion application Id") @QueryParam("context") String context,
                                 @ApiParam("The current user session Id") @QueryParam("editSessionId") String editSessionId,
                                 @ApiParam("The query rewrite instance Id") @PathParam("id") String id) throws RESTError;

    @DELETE
    @Path("instances/{id}")
    @ApiOperation(value = "Delete an existing query rewrite")
    void deleteQueryRewrite(@ApiParam("The current Fusion application Id") @QueryParam("context") String context,
                            @ApiParam("The current user session Id") @QueryParam("editSessionId") String editSessionId,
                            @ApiParam("The query rewrite instance Id") @PathParam("id") String id) throws RESTError;

    /**
     * The id comes from the path and the replacement comes from the JSON body. The signature does
     * not tie the two together, so a body carrying a different id is not rejected at binding.
     */
    @PUT
    @Path("instances/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Update an existing query rewrite")
    QueryRewrite updateQueryRewrite(@ApiParam("The current Fusion application Id") @QueryParam("context") String context,
                                    @ApiParam("The current user session Id") @QueryParam("editSessionId") String editSessionId,
                                    @ApiParam("The query rewrite instance Id") @PathParam("id") String id,
                                    @ApiParam("The content body of query rewrite to be updated") QueryRewrite queryRewrite) throws RESTError;

    /**
     * Like list, search declares no search parameters of its own and leaves them to the injected
     * UriInfo. The result is a SearchAPI.SearchResponse written as JSON.
     */
    @GET
    @Path("search")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Search the query rewrite staging collection to get facets and hits")
    SearchAPI.SearchResponse search(@ApiParam("The current Fusion application Id") @QueryParam("context") String context,
                                    @ApiParam("The current user session Id") @QueryParam("editSessionId") String editSessionId,
                                    @Context UriInfo ui) throws RESTError;

    /**
     * search/{type} narrows the search to one rewrite type taken from the path. In this signature
     * type comes before editSessionId, unlike publishType and rollbackType, where it comes last.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("search/{type}")
    @ApiOperation(value = "Search the query rewrite staging collection to get facets and hits by type")
    SearchAPI.SearchResponse searchType(@ApiParam("The current Fusion application Id") @QueryParam("context") String context,
                                        @ApiParam("The type of query rewrite to be searched") @PathParam("type") String type,
                                        @ApiParam("The current user session Id") @QueryParam("editSessionId") String editSessionId,
                                        @Context UriInfo ui) throws RESTError;

    /**
     * publish and rollback share the path publish and are told apart only by verb: PUT here,
     * DELETE for rollback.
     */
    @PUT
    @Path("publish")
    @ApiOperation(value = "Publish un-deployed query rewrites")
    void publish(@ApiParam("The current Fusion application Id") @QueryParam("context") String context,
                 @ApiParam("The current user session Id") @QueryParam("editSessionId") String editSessionId) throws RESTError;

    /**
     * The type is a required path segment, so the unfiltered form is the separate publish method
     * rather than an empty type here.
     */
    @PUT
    @Path("publish/{type}")
    @ApiOperation(value = "Publish un-deployed query rewrites with an optional type filter")
    void publishType(@ApiParam("The current Fusion application Id") @QueryParam("context") String context,
                     @ApiParam("The current user session Id") @QueryParam("editSessionId") String editSessionId,
                     @ApiParam("The type of query rewrite to be published") @PathParam("type") String type) throws RESTError;

    /**
     * DELETE on publish removes the undeployed changes. No body is declared, only the two query
     * parameters.
     */
    @DELETE
    @Path("publish")
    @ApiOperation(value = "Delete un-deployed query rewrites")
    void rollback(@ApiParam("The current Fusion application Id") @QueryParam("context") String context,
                  @ApiParam("The current user session Id") @QueryParam("editSessionId") String editSessionId) throws RESTError;

    /**
     * Type-filtered form of rollback; it uses the same publish/{type} path as publishType, but
     * under DELETE.
     */
    @DELETE
    @Path("publish/{type}")
    @ApiOperation(value = "Delete un-deployed query rewrites with an optional type filter")
    void rollbackType(@ApiParam("The current Fusion application Id") @QueryParam("context") String context,
                      @ApiParam("The current user session Id") @QueryParam("editSessionId") String editSessionId,
                      @ApiParam("The type of query rewrite to be published") @PathParam("type") String type) throws RESTError;


}
