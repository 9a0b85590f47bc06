/*
 * Declares the job endpoints under /jobs, with JSON as the default request and response type. Each
 * per-job method binds the {resource} path segment to its jobId parameter, so one ID addresses the
 * job view, its actions, its schedule and its run history. The schema endpoint overrides the
 * produced type, and its qs weights rank application/schema+json above plain JSON when a client
 * accepts both. Every method except getJobConfigSchema declares RESTError.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.jobs.JobActionRequest;
import com.ixsadex.apollo.common.models.jobs.JobActionResponse;
import com.ixsadex.apollo.common.models.jobs.JobRunView;
import com.ixsadex.apollo.common.models.jobs.JobView;
import com.ixsadex.apollo.common.models.jobs.config.JobConfig;
import com.ixsadex.apollo.pipeline.schema.ObjectType;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * Interface for interacting with jobs.
 */
@ServiceName("jobs")
@Path("/jobs")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public interface JobClientResource extends AbstractClientResource {

  /**
   * Return the schema for a job configuration.
   */
  @GET
  @Path("_schema")
  @Produces({"application/schema+json; qs=1.0", "application/json; qs=0.9"})
  ObjectType getJobConfigSchema();

  /**
   * List all of the jobs (optionally filtered by status, enabled state and type).
   */
  @GET
  @ApiOperation(value = "List all jobs")
  List<JobView> listJobs(
          @ApiParam(value = "Filter jobs by status, one of: `ready`, `running`, `success`, `aborted`, or " +
                  "`failed`")
          @QueryParam("status")
                  List<String> statuses,
          @ApiParam(value = "Filter jobs by whether they are enabled (`true`) or disabled (`false`)")
          @QueryParam("enabled")
                  String enabled,
          @ApiParam(value = "Filter jobs by type, one of: `task`, `spark`, or `datasource`")
          @QueryParam("type")
                  List<String> types
  ) throws RESTError;

  /**
   * Retrieve information about a single job.
   */
  @GET
  @ApiOperation(value = "Get the status and configuration for the specified job")
  @Path("{resource}")
  JobView getJob(
          @ApiParam(value = "The job ID")
          @PathParam("resource")
          String jobId)
          throws RESTError;

  /**
   * Start, pause, or abort a job.
   */
  @POST
  @Path("{resource}/actions")
  @ApiOperation("Start, pause, or abort the specified job")
  JobActionResponse controlJob(
          @ApiParam(value="The job ID")
          @PathParam("resource")
          String jobId,
          @ApiParam(value="One of: `start` or `abort`")
          JobActionRequest action)
          throws RESTError;

  /**
   * Get the configuration for a job (which specifies how a job is scheduled to be run).
   */
  @GET
  @Path("{resource}/schedule")
  @ApiOperation(value = "Get the schedule for the specified job")
  JobConfig getJobConfig(
          @ApiParam(value = "The job ID")
          @PathParam("resource")
          String jobId)
          throws RESTError;

  /**
   * Shares the {resource}/schedule path with getJobConfig and resetJobConfig, so the HTTP verb
   * selects the method. The JobConfig parameter has no parameter annotation, so it is read from
   * the JSON request body, and a JobConfig is returned.
   */
  @PUT
  @Path("{resource}/schedule")
  @ApiOperation(value = "Configure the schedule for the specified job")
  JobConfig setJobConfig(
          @ApiParam(value = "The job ID")
          @PathParam("resource")
          String jobId,
          @ApiParam(value = "JSON-formatted configuration values")
          JobConfig config)
          throws RESTError;

  /**
   * DELETE on the same schedule path. It returns no entity, so a failure can only reach the caller
   * as RESTError.
   */
  @DELETE
  @Path("{resource}/schedule")
  @ApiOperation(value = "Reset the schedule for the specified job")
  void resetJobConfig(
          @ApiParam(value = "The job ID")
          @PathParam("resource")
          String jobId)
          throws RESTError;

  @GET
  @Path("{resource}/history")
  @ApiOperation(value = "Get the run history for the specified job")
  List<JobRunView> listJobHistory(
          @ApiParam(value = "The job ID")
          @PathParam("resource")
          String jobId,
          @ApiParam(value = "Return first N history items")
          @DefaultValue("100")
          @QueryParam("limit")
          int limit)
          throws RESTError;

}
