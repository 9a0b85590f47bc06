/*
 * Declares the REST interface of the configurations service under /configurations, for reading one
 * property by key, finding properties by pattern or prefix, and writing a property with PUT or
 * creating one with POST.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@ServiceName("configurations")
@Path("/configurations")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface ConfigurationClientResource extends AbstractClientResource {

    @GET
    @Path("{key}")
    String getProperty(@PathParam("key") String key) throws RESTError;

    /**
     * verbose is a primitive boolean, so an absent query parameter binds as false, while absent
     * pattern and prefix bind as null.
     */
    @GET
    Map<String, Object> find(@QueryParam("pattern") String pattern, @QueryParam("prefix") String prefix,
                             @QueryParam("verbose") boolean verbose) throws RESTError;

    @PUT
    @Path("{key}")
    void setProperty(@PathParam("key") String key, String value, @QueryParam("secret") Boolean secret) throws RESTError;

    /**
     * This method overrides the interface-wide JSON media type, so it accepts the value as plain
     * text as well as JSON, unlike setProperty.
     */
    @POST
    @Path("{key}")
    @Consumes({MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN})
    void createProperty(@PathParam("key") String key, String value, @QueryParam("secret") Boolean secret) throws RESTError;
}
