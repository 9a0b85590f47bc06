package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.error.RESTError;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * Templates of default objects, served by name.
 *
 * @param <T> the type of object the templates describe
 */
public interface AbstractTemplateClientResource<T> extends AbstractClientResource {

    /**
     * The named template, with its id replaced by the given one.
     */
    @GET
    @Path("{template}")
    @Produces(MediaType.APPLICATION_JSON)
    T getTemplate(@PathParam("template") String templateName, @QueryParam("id") String id) throws RESTError;
}
