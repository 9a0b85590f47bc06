/*
 * Declares the JAX-RS contract for a collection's category taxonomy, rooted at
 * /collections/{collection}/taxonomy, with JSON in and out. Verbs on the bare root read, create,
 * replace or delete the whole set of root categories. The {category} and
 * {category}/children/{child} sub-paths act on one category or on one of its children. Every
 * method takes the collection name from the path and declares RESTError for failures.
 */
package com.ixsadex.apollo.client.resources;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Category;
import com.ixsadex.apollo.pipeline.schema.ObjectType;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

/**
 * Client methods to manage a collection's taxonomy.
 */
@ServiceName("taxonomy")
@Path("/collections/{collection}/taxonomy")
@Produces(APPLICATION_JSON)
@Consumes(APPLICATION_JSON)
public interface TaxonomyClientResource extends AbstractClientResource {

    /**
     * Shares the bare taxonomy path with createRootCategories, replaceTaxonomy and deleteTaxonomy,
     * and the HTTP verb alone selects among the four.
     */
    @GET
    @ApiOperation(value = "Retrieve the root categories in a taxonomy")
    @Produces(APPLICATION_JSON)
    List<Category> getRootCategories(@ApiParam(value = "The name of a collection")
                                     @PathParam("collection") String collection)
            throws RESTError;

    /**
     * The unannotated categories parameter is bound to the JSON request body, and the result is a
     * list of Category objects.
     */
    @POST
    @ApiOperation(value = "Create one or more new top-level categories in a taxonomy")
    @Produces(APPLICATION_JSON)
    List<Category> createRootCategories(@ApiParam(value = "The name of a collection")
                                        @PathParam("collection") String collection,
                                        @ApiParam(value = "JSON-formatted list of categories")
                                        List<Category> categories)
            throws RESTError;

    /**
     * Removes the whole taxonomy with a DELETE on the root path. Unlike deleteCategory, it takes
     * no version parameter.
     */
    @DELETE
    @ApiOperation(value = "Delete a taxonomy")
    void deleteTaxonomy(@ApiParam(value = "The name of a collection")
                        @PathParam("collection") String collection)
            throws RESTError;

    /**
     * Differs from createRootCategories only in using PUT. Both send the category list as the body
     * and receive a list back.
     */
    @PUT
    @ApiOperation(value = "Replace a taxonomy")
    @Produces(APPLICATION_JSON)
    List<Category> replaceTaxonomy(@ApiParam(value = "The name of a collection")
                                   @PathParam("collection") String collection,
                                   @ApiParam(value = "JSON-formatted list of categories")
                                   List<Category> categories)
            throws RESTError;

    /**
     * version is an optional query string and is null when omitted. The method returns nothing, so
     * success shows only as the HTTP status.
     */
    @DELETE
    @Path("{category}")
    @ApiOperation(value = "Delete a category")
    void deleteCategory(@ApiParam(value = "The name of a collection")
                        @PathParam("collection") String collection,
                        @ApiParam(value = "The name of a category")
                        @PathParam("category") String category,
                        @ApiParam(value = "A string corresponding to the integer value of some system clock in milliseconds")
                        @QueryParam("version") String version)
            throws RESTError;

    /**
     * JAX-RS prefers the literal _schema template over {category} when both match, so a GET on
     * .../taxonomy/_schema reaches getSchema, never this method.
     */
    @GET
    @Path("{category}")
    @ApiOperation(value = "Retrieve a category")
    @Produces(APPLICATION_JSON)
    Category getCategory(@ApiParam(value = "The name of a collection")
                         @PathParam("collection") String collection,
                         @ApiParam(value = "The name of a category")
                         @PathParam("category") String category)
            throws RESTError;

    /**
     * Sends the full Category as the body and receives a Category back. Unlike the child methods,
     * it takes no version query parameter.
     */
    @PUT
    @Path("{category}")
    @ApiOperation(value = "Update a category")
    @Produces(APPLICATION_JSON)
    Category updateCategory(@ApiParam(value = "The name of a collection")
                            @PathParam("collection") String collection,
                            @ApiParam(value = "The name of a category")
                            @PathParam("category") String category,
                            @ApiParam(value = "JSON-formatted category configuration")
                            Category config)
            throws RESTError;

    /**
     * Addresses the child by both names in the path. The child's Category is the request body, and
     * the parent's version travels as parentVersion, which is null when omitted.
     */
    @PUT
    @Path("{category}/children/{child}")
    @ApiOperation(value = "Update a category's child object")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    Category addChildCategory(@ApiParam(value = "The name of a collection")
                              @PathParam("collection") String collection,
                              @ApiParam(value = "The name of a category")
                              @PathParam("category") String category,
                              @ApiParam(value = "The name of a category object")
                              @PathParam("child") String child,
                              @ApiParam(value = "The category's latest version, for optimistic concurrency control")
                              @QueryParam("parentVersion") String parentVersion,
                              @ApiParam(value = "JSON-formatted category object configuration")
                              Category childConfig)
            throws RESTError;

    /**
     * Uses the same path as addChildCategory but with DELETE and no body. The parent version again
     * goes in the query.
     */
    @DELETE
    @ApiOperation(value = "Delete a category's child object")
    @Path("{category}/children/{child}")
    void removeChildCategory(@ApiParam(value = "The name of a collection")
                             @PathParam("collection") String collection,
                             @ApiParam(value = "The name of a category")
                             @PathParam("category") String category,
                             @ApiParam(value = "The name of a category object")
                             @PathParam("child") String child,
                             @ApiParam(value = "The category's latest version, for optimistic concurrency control")
                             @QueryParam("parentVersion") String parentVersion)
            throws RESTError;

    /**
     * Returns an ObjectType rather than a Category. The collection segment is still required
     * because the class-level path template contains it.
     */
    @GET
    @Path("_schema")
    @ApiOperation(value = "Get the schema for this service")
    @Produces(APPLICATION_JSON)
    ObjectType getSchema(@ApiParam(value = "The name of a collection")
                         @PathParam("collection") String collection)
            throws RESTError;

}
