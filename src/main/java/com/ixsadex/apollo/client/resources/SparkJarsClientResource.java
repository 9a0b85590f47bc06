/*
 * Client contract for /jars that uploads raw jar bytes under a name and lists the jars, with both
 * calls returning a String.
 */
package com.ixsadex.apollo.client.resources;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

@Path("/jars")
public interface SparkJarsClientResource extends AbstractClientResource {


    @POST
    @Path("/{name}")
    String uploadJar(@PathParam("name") String name, byte[] bytes);

    @GET
    @Path("/")
    String getJars();
}
