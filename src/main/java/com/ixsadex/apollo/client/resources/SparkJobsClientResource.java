/*
 * Client contract for submitting Spark jobs and reading their status and config. The interface has
 * no class-level @Path, so the /jobs paths sit directly under the client's base URI. postJob sends
 * the config as the request body, with app name, class path, context and sync as query parameters,
 * and every result is a raw String.
 */
package com.ixsadex.apollo.client.resources;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

public interface SparkJobsClientResource extends AbstractClientResource {

    @POST
    @Path("/jobs")
    String postJob(@QueryParam("appName") String appName, @QueryParam("classPath") String classPath, @QueryParam("context") String context, @QueryParam("sync") Boolean sync, String configBody);

    @GET
    @Path("/jobs/{jobId}")
    String getJobStatus(@PathParam("jobId") String jobId);

    @GET
    @Path("/jobs/{jobId}/config")
    String getJobConfig(@PathParam("jobId") String jobId);

}
