/*
 * Declares the pipeline definition calls: list, read, create, create-or-replace and delete, plus
 * refresh and stop. The interface has no @Path of its own, so every path here is relative to the
 * @Path of the interface that extends it. The type parameter lets each pipeline service bind its
 * own definition type.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.rest.IfMatchHeader;

import java.util.Collection;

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

/**
 * The pipeline definition endpoints shared by the index and query pipeline services.
 *
 * @param <T> the pipeline definition type
 */
public interface AbstractPipelineClientResource<T> extends AbstractClientResource {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    Collection<T> listPipelines() throws RESTError;

    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    T getPipeline(@PathParam("id") String id) throws RESTError;

    /**
     * POST goes to the collection with no id in the path, and the result is the definition as the
     * service returns it.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    T createPipeline(T pipeline) throws RESTError;

    @PUT
    @Path("{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    T createOrUpdatePipeline(@PathParam("id") String id,
                             @HeaderParam(HttpHeaders.IF_MATCH) @DefaultValue("\"-1\"") IfMatchHeader ifMatch,
                             T pipeline) throws RESTError;

    /**
     * Returns nothing, so through a FusionTarget it is called with run or runChecked, which report
     * only the status.
     */
    @DELETE
    @Path("{id}")
    void deletePipeline(@PathParam("id") String id,
                        @HeaderParam(HttpHeaders.IF_MATCH) @DefaultValue("\"-1\"") IfMatchHeader ifMatch) throws RESTError;

    /**
     * Rebuilds the running pipeline from its stored definition.
     */
    @PUT
    @Path("{id}/refresh")
    void refreshPipeline(@PathParam("id") String id) throws RESTError;

    /**
     * Stops the running pipeline on every node; its definition is kept.
     */
    @PUT
    @Path("{id}/stop")
    void stopPipeline(@PathParam("id") String id) throws RESTError;
}
