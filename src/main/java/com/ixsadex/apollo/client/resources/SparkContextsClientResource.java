/*
 * Client contract for /contexts that creates a named context from a byte body, with core and
 * memory settings as query strings. It can also stop a context by name or list all of them, and
 * every call returns a plain String.
 */
package com.ixsadex.apollo.client.resources;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

@Path("/contexts")
public interface SparkContextsClientResource extends AbstractClientResource {

    @POST
    @Path("/{name}")
    String createContext(@PathParam("name") String name, @QueryParam("num-cpu-cores") String numCPUCores, @QueryParam("mem-per-node") String memPerNode,byte[] bytes);

    @DELETE
    @Path("/{name}")
    String stopContext(@PathParam("name") String name);

    @GET
    @Path("/")
    String getContexts();
}
