/*
 * Declares the JAX-RS client contract for experiments under /experiments. On top of the inherited
 * CRUD operations, it adds calls to start and stop an experiment's job, recompute and read
 * metrics, list past configurations, choose a variant for a user and export ground-truth results.
 * Job start and stop carry an If-Match header, making them conditional requests. Ground truth is
 * served from a single path in two formats, JSON and CSV, chosen by content negotiation.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.experiment.Experiment;
import com.ixsadex.apollo.common.models.experiment.ExperimentHistoryEntry;
import com.ixsadex.apollo.common.models.experiment.ExperimentMetricResponse;
import com.ixsadex.apollo.common.models.experiment.ExperimentRecomputeResponse;
import com.ixsadex.apollo.common.models.experiment.ExperimentVariant;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.security.AuthorizationContext;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/experiments")
@ServiceName("experiments")
@Produces(MediaType.APPLICATION_JSON)
public interface ExperimentClientResource extends AbstractCrudClientResource<Experiment> {

  /**
   * Equals the 'latest' runId value described on getMetricsForRun, which selects the most recent
   * run or the one still running.
   */
  String LATEST_RUN_ID = "latest";

  /**
   * When the If-Match header is absent, the literal quoted string "-1" is converted to
   * IfMatchHeader instead, so a missing header never yields null. stopJob below uses the same
   * default.
   */
  @POST
  @Path("{id}/job")
  @ApiOperation(value = "Start an experiment")
  Experiment startJob(@ApiParam(value = "The experiment ID") @PathParam("id") String id,
                      @HeaderParam("If-Match") @DefaultValue("\"-1\"") IfMatchHeader ifMatch)
      throws RESTError;

  @DELETE
  @Path("{id}/job")
  @ApiOperation(value = "Stop an experiment")
  Experiment stopJob(@ApiParam(value = "The experiment ID") @PathParam("id") String id,
                     @HeaderParam("If-Match") @DefaultValue("\"-1\"") IfMatchHeader ifMatch)
      throws RESTError;

  /**
   * sync is boxed, so omitting it binds null. syncWaitSeconds falls back to 300 seconds when
   * absent and, according to its description, applies only when sync is true.
   */
  @PUT
  @Path("{id}/metrics")
  ExperimentRecomputeResponse recompute(@ApiParam(value = "The experiment ID") @PathParam("id") String id,
                                        @ApiParam(value = "When true, run the job synchronously; the request will " +
                                            "not return until the metrics calculations jobs are complete")
                                        @QueryParam("sync") Boolean sync,
                                        @ApiParam(value = "The maximum amount of time " +
                                            "to wait for metrics calculation jobs to complete, in " +
                                            "seconds. Applicable only if sync" + "is 'true'")
                                        @QueryParam("syncWaitSeconds")
                                        @DefaultValue("300") Integer syncWaitSeconds)
      throws RESTError;

  @GET
  @Path("{id}/history")
  @ApiOperation(value = "Get a list of previous configurations of this experiment")
  List<ExperimentHistoryEntry> getHistory(@ApiParam(value = "The experiment ID") @PathParam("id") String id)
      throws RESTError;

  @GET
  @Path("{id}/metrics")
  @ApiOperation(value = "Get metrics associated with all runs of this experiment, current and past. ")
  List<ExperimentMetricResponse> getMetrics(@ApiParam(value = "The experiment ID") @PathParam("id") String id,
      @Context AuthorizationContext authorizationContext) throws RESTError;

  @GET
  @Path("{id}/metrics/{runId}")
  @ApiOperation(value = "Get metrics associated with a particular run of this experiment. ")
  ExperimentMetricResponse getMetricsForRun(
      @ApiParam(value = "The experiment ID") @PathParam("id") String id,
      @ApiParam(value = "The runId of the experiment run to return, or 'latest' for the most recent run "
          + "(or the current run, if it is still running)")
      @PathParam("runId") String runId,
      @Context AuthorizationContext authorizationContext
  ) throws RESTError;

  /**
   * userId is a query value that binds null when omitted.
   */
  @GET
  @Path("{id}/variant")
  ExperimentVariant getVariant(@ApiParam(value = "The experiment ID") @PathParam("id") String experimentId,
                               @QueryParam("userId") String userId)
      throws RESTError;

  /**
   * Shares its GET path with getGroundTruthResultsAsCsv. The qs factors 1.0 and 0.5 make JSON win
   * when a request accepts both types equally, so CSV is served only when the request prefers it.
   * queryLimit defaults to 100 and docLimit to 10.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON + "; qs=1.0")
  @Path("{id}/groundTruth")
  Response getGroundTruthResultsAsJson(@ApiParam(value = "The experiment ID") @PathParam("id") String id,
                                       @ApiParam(value = "Number of queries to return") @DefaultValue("100")
                                       @QueryParam("queryLimit") int queryLimit,
                                       @ApiParam(value = "Number of doc hits to return per query") @DefaultValue("10")
                                       @QueryParam("docLimit") int docLimit) throws RESTError;

  /**
   * CSV counterpart of the JSON method above, with the same limits and defaults, and also
   * returning a raw Response.
   */
  @GET
  @Produces("text/csv; qs=0.5")
  @Path("{id}/groundTruth")
  Response getGroundTruthResultsAsCsv(@ApiParam(value = "The experiment ID") @PathParam("id") String id,
                                      @ApiParam(value = "Number of queries to return") @DefaultValue("100")
                                      @QueryParam("queryLimit") int queryLimit,
                                      @ApiParam(value = "Number of doc hits to return per query") @DefaultValue("10")
                                      @QueryParam("docLimit") int docLimit) throws RESTError;
}
