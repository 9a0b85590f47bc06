package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.DynamicField;
import com.ixsadex.apollo.common.models.Field;
import com.ixsadex.apollo.pipeline.schema.ObjectType;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Every path is scoped by the collection in the URL, and all request and response bodies are JSON.
 */
@ServiceName("schema")
@Path("/collections/{collection}/schema")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public interface SchemaClientResource extends AbstractClientResource {

    @GET
    @Path("fields.schema")
    ObjectType getSchema(@PathParam("collection") String collection) throws RESTError;

    // Dynamic fields sit under "dynamicfields" and plain fields under "fields", so the two
    // families never share an endpoint.
    @GET
    @Path("dynamicfields.schema")
    ObjectType getDynamicSchema(@PathParam("collection") String collection) throws RESTError;

    @GET
    @Path("fields")
    List<Field> getFields(@PathParam("collection") String collection) throws RESTError;

    @GET
    @Path("dynamicfields")
    List<DynamicField> getDynamicFields(@PathParam("collection") String collection) throws RESTError;

    @POST
    @Path("fields")
    void addField(@PathParam("collection") String collection, Field field) throws RESTError;

    @POST
    @Path("dynamicfields")
    void addDynamicField(@PathParam("collection") String collection, DynamicField field) throws RESTError;

    // This is the only method that also declares Exception, so callers must handle any checked
    // exception here, not just RESTError.
    @DELETE
    @Path("fields/{field}")
    void deleteField(@PathParam("collection") String collection, @PathParam("field") String field) throws RESTError, Exception;

    @DELETE
    @Path("dynamicfields/{field}")
    void deleteDynamicField(@PathParam("collection") String collection, @PathParam("field") String field) throws RESTError;

    // The name of the field to update comes from the path; the body carries the new definition.
    @PUT
    @Path("fields/{fieldName}")
    void updateField(@PathParam("collection") String collection, @PathParam("fieldName") String fieldName, Field field) throws RESTError;

    @PUT
    @Path("dynamicfields/{fieldName}")
    void updateDynamicField(@PathParam("collection") String collection, @PathParam("fieldName") String fieldName, DynamicField field) throws RESTError;
}
