/*
 * Declares the REST interface of the scheduler service under /scheduler, split into two resource
 * families. Schedules can be added, updated, deleted and read one at a time or by creator. Running
 * jobs can be listed, read and stopped one at a time or all at once. Schedules travel as Schedule
 * models, while jobs travel as untyped maps.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Schedule;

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
import javax.ws.rs.core.MediaType;

@ServiceName("scheduler")
@Path("/scheduler")
public interface SchedulerClientResource extends AbstractClientResource {

    /**
     * The response is an untyped JSON map rather than a Schedule.
     */
    @POST
    @Path("schedules")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Map<String, Object> addSchedule(Schedule schedule) throws RESTError;

    @PUT
    @Path("schedules/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    void updateSchedule(@PathParam("id") String id, Schedule schedule) throws RESTError;

    @DELETE
    @Path("schedules/{id}")
    void deleteSchedule(@PathParam("id") String id) throws RESTError;

    @GET
    @Path("schedules/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    Schedule getSchedule(@PathParam("id") String id) throws RESTError;

    /**
     * Deletes the schedules of one creator and returns their ids.
     */
    @DELETE
    @Path("schedules")
    @Produces(MediaType.APPLICATION_JSON)
    List<String> deleteSchedules(@QueryParam("creatorType") String creatorType, @QueryParam("creatorId") String creatorId) throws RESTError;

    /**
     * Both creator filters are optional query parameters, and an absent one binds as null.
     */
    @GET
    @Path("schedules")
    @Produces(MediaType.APPLICATION_JSON)
    List<Schedule> getSchedules(@QueryParam("creatorType") String creatorType, @QueryParam("creatorId") String creatorId) throws RESTError;

    @GET
    @Path("jobs")
    @Produces(MediaType.APPLICATION_JSON)
    List<Map<String, Object>> getRunningJobs() throws RESTError;

    /**
     * Stops all running jobs at once and returns a JSON list of strings, while stopRunningJob
     * handles one id and returns nothing.
     */
    @DELETE
    @Path("jobs")
    @Produces(MediaType.APPLICATION_JSON)
    List<String> stopRunningJobs() throws RESTError;

    @GET
    @Path("jobs/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    Map<String, Object> getRunningJob(@PathParam("id") String id) throws RESTError;

    @DELETE
    @Path("jobs/{id}")
    void stopRunningJob(@PathParam("id") String id) throws RESTError;
}
