/*
 * Declares the generic JAX-RS contract for a collection of entities of type E: a schema lookup,
 * list, fetch by ID, create, update and delete, all mounted relative to the root path an extending
 * interface declares. Update and delete read the If-Match header into an IfMatchHeader for
 * conditional writes, and every data method can fail with RESTError.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.rest.IfMatchHeader;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

public interface AbstractCrudClientResource<E extends Entity> extends AbstractClientResource {

    /**
     * The literal segment _schema outranks the {id} template in JAX-RS path matching, so GET
     * _schema is not routed to getEntity; with qs 1.0 against 0.9, a client that accepts both
     * types equally receives application/schema+json.
     */
    @GET
    @Path("_schema")
    @ApiOperation(value = "Get JSON schema for objects managed by this API")
    @Produces({"application/schema+json; qs=1.0", MediaType.APPLICATION_JSON + "; qs=0.9"})
    ObjectType getEntitySchema();

    @GET
    @ApiOperation(value = "Get all entities")
    @Produces(MediaType.APPLICATION_JSON)
    List<E> getAllEntities() throws RESTError;

    @GET
    @Path("{id}")
    @ApiOperation(value = "Get the specified entity")
    @Produces(MediaType.APPLICATION_JSON)
    E getEntity(@ApiParam(value = "The entity ID") @PathParam("id") String id) throws RESTError;

    @POST
    @ApiOperation(value = "Create a new entity")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    E createEntity(@ApiParam(value = "JSON-formatted configuration values") E entity) throws RESTError;

    /**
     * When the request has no If-Match header, the quoted default "-1" is converted to an
     * IfMatchHeader instead of passing null; deleteEntity below uses the same default.
     */
    @PUT
    @Path("{id}")
    @ApiOperation(value = "Update an entity")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    E updateEntity(@ApiParam(value = "The entity ID") @PathParam("id") String id,
                   @ApiParam(value = "An entity tag to match") @HeaderParam(HttpHeaders.IF_MATCH) @DefaultValue("\"-1\"") IfMatchHeader ifMatch,
                   @ApiParam(value = "JSON-formatted configuration values") E entity) throws RESTError;

    @DELETE
    @Path("{id}")
    @ApiOperation(value = "Delete an entity")
    @Produces(MediaType.APPLICATION_JSON)
    void deleteEntity(@ApiParam(value = "The entity ID") @PathParam("id") String id,
                      @ApiParam(value = "An entity tag to match") @HeaderParam(HttpHeaders.IF_MATCH) @DefaultValue("\"-1\"") IfMatchHeader ifMatch) throws RESTError;


}
