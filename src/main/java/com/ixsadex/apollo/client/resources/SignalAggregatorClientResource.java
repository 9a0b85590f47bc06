/*
 * JAX-RS client contract for the aggregator service rooted at /aggregator, which exchanges JSON
 * both ways. It covers worker status on the root path and job control under jobs/. Jobs can be
 * listed, started, inspected and stopped per collection and id, and a job's output can be deleted.
 * It can also stop the spark driver and offers create, read, update and delete on aggregation
 * definitions under aggregations/. Each method declares one HTTP verb and a path relative to
 * /aggregator, and the interface holds no state.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.common.JobList;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.spark.SparkJobStatus;

import java.net.URISyntaxException;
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

import org.codehaus.jackson.node.ObjectNode;

@ServiceName("aggregator")
@Path("/aggregator")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public interface SignalAggregatorClientResource extends AbstractClientResource {

    /**
     * GET on /aggregator itself, with no sub-path; the status comes back as string-keyed maps
     * nested three levels deep.
     */
    @GET
    Map<String, Map<String, Map<String, Object>>> getWorkerStatus() throws RESTError;

    /**
     * Stop all jobs.
     */
    @DELETE
    @Path("jobs")
    void stopAllJobs() throws RESTError;


    /**
     * List all jobs.
     */
    @GET
    @Path("jobs")
    @Produces(MediaType.APPLICATION_JSON)
    JobList listAllJobs() throws RESTError, URISyntaxException;

    @POST
    @Path("jobs/{collection}")
    SparkJobStatus execUndefinedAggregation(@PathParam("collection") String collection, @QueryParam("time") String time,
                                            @QueryParam("rows") String rows, @QueryParam("sync") String sync, ObjectNode agg, @Context UriInfo uriInfo) throws RESTError;

    /**
     * List all jobs for this collection.
     */
    @GET
    @Path("jobs/{collection}")
    @Produces(MediaType.APPLICATION_JSON)
    List<String> listJobs(@PathParam("collection") String collection) throws RESTError;

    /**
     * Run the aggregation with the given ID.
     *
     * @param sync Whether to run synchronously or asynchronously
     */
    @POST
    @Path("jobs/{collection}/{id}")
    SparkJobStatus execDefinedAggregation(@PathParam("collection") String collection, @PathParam("id") String id,
                                          @QueryParam("time") String time, @QueryParam("rows") String rows, @QueryParam("sync") String sync, @Context UriInfo uriInfo) throws RESTError;

    /**
     * DELETE all running jobs for a collection.
     */
    @DELETE
    @Path("jobs/{collection}")
    void stopJobsForCollection(@PathParam("collection") String collection) throws RESTError;

    /**
     * GET a job status
     */
    @GET
    @Path("jobs/{collection}/{id}")
    SparkJobStatus getJobStatus(@PathParam("collection") String collection, @PathParam("id") String id) throws RESTError;

    /**
     * DELETE or STOP a running job.
     */
    @DELETE
    @Path("jobs/{collection}/{id}")
    void stopJob(@PathParam("collection") String collection, @PathParam("id") String id) throws RESTError;

    /**
     * Delete all results from a job.
     */
    @DELETE
    @Path("jobs/{collection}/{id}/output")
    void deleteJobOutput(@PathParam("collection") String collection, @PathParam("id") String agg, @QueryParam("jobId") String jobId) throws RESTError;

    /**
     * Issue a DELETE to stop the spark driver.
     */
    @DELETE
    @Path("spark/driver")
    void stopSparkDriver() throws RESTError;


    //
    // AGG CRUD VIA API
    //



    @POST
    @Path("aggregations")
    void postAggregation(AggregationType commonAgg) throws RESTError;


    /**
     * Returns plain strings only; getAggregation returns the full AggregationType for a single id.
     */
    @GET
    @Path("aggregations")
    List<String> listAggregations() throws RESTError;

    /**
     * GET, DELETE and PUT all share aggregations/{id} and differ only by HTTP verb.
     */
    @GET
    @Path("aggregations/{id}")
    AggregationType getAggregation(@PathParam("id") String id) throws RESTError;


    /**
     * DELETE on the same path that getAggregation reads.
     */
    @DELETE
    @Path("aggregations/{id}")
    void deleteAggregation(@PathParam("id") String id) throws RESTError;


    /**
     * The id travels in the path and the new definition in the JSON body.
     */
    @PUT
    @Path("aggregations/{id}")
    void updateAggregation(@PathParam("id") String id, AggregationType agg) throws RESTError;


    /**
     * This path overlaps aggregations/{id}. JAX-RS matching prefers a literal segment over a
     * template, so a GET on aggregations/schema resolves here rather than to getAggregation.
     */
    @GET
    @Path("aggregations/schema")
    ObjectType aggregationsSchema() throws RESTError;

}
