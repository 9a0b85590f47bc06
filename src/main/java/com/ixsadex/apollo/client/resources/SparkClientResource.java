package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.JobList;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.LogLine;
import com.ixsadex.apollo.common.models.MasterConfig;
import com.ixsadex.apollo.common.models.SparkDriverRegistration;
import com.ixsadex.apollo.common.models.SparkHealthStatus;
import com.ixsadex.apollo.common.models.SparkMasterStatus;
import com.ixsadex.apollo.common.models.WorkerConfig;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.solr.client.SearchAPI;
import com.ixsadex.apollo.spark.SparkJobConfig;
import com.ixsadex.apollo.spark.SparkJobStatus;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ExternalDocs;

import java.io.IOException;
import java.util.List;
import java.util.Map;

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
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.http.annotation.Experimental;

@ServiceName("spark")
@Path("/spark")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public interface SparkClientResource extends AbstractClientResource {

    // Query parameter names are kept as constants so the annotations and callers spell them the
    // same way.
    static final String P_SYNC = "sync";
    static final String P_SYNC_WAIT = "syncWaitSeconds";
    static final String P_TYPE = "type";
    static final String P_ROWS = "rows";

    // Query parameter names shared by the log endpoints. The rows name has the same value as
    // P_ROWS.
    static final String LOG_ENDPOINT_ROWS_QP_NAME = "rows";
    static final String LOG_ENDPOINT_JOB_ID_QP_NAME = "jobId";
    static final String LOG_ENDPOINT_JOB_RUN_ID_QP_NAME = "jobRunId";
    static final String LOG_ENDPOINT_GREP_QP_NAME = "pattern";

    static final String DEFAULT_DRIVER_LOG_FILE_NAME = "spark-driver-default.log";
    static final String SCRIPTED_DRIVER_LOG_FILE_NAME = "spark-driver-scripted.log";
    static final String LAUNCHER_DRIVER_LOG_FILE_NAME = "spark-driver-launcher.log";
    static final String API_LOG_FILE_NAME = "api.log";
    static final String SQL_LOG_FILE_NAME = "sql.log";
    static final String SPARK_MASTER_LOG_FILE_NAME = "spark-master.log";
    static final String SPARK_WORKER_LOG_FILE_NAME = "spark-worker.log";

    @GET
    @Path("info")
    @ApiOperation("Health check of Spark cluster")
    @Produces(MediaType.APPLICATION_JSON)
    @Experimental
    SparkHealthStatus getHealthStatus() throws RESTError;

    // Method-level TEXT_PLAIN overrides the class-wide JSON here. rows is 100 when omitted, and a
    // non-integer value is rejected before the method runs. jobId, jobRunId and pattern are null
    // when absent.
    @GET
    @Path("log/driver/default")
    @ApiOperation("Get last N log lines from default driver")
    @Produces(MediaType.TEXT_PLAIN)
    @Experimental
    LogLine.LogLineList getLogsFromDefaultDriver(
            @ApiParam("The number of log lines to read from file") @QueryParam(LOG_ENDPOINT_ROWS_QP_NAME) @DefaultValue("100") int rows,
            @ApiParam("Filter out logs by Spark job name") @QueryParam(LOG_ENDPOINT_JOB_ID_QP_NAME) String jobId,
            @ApiParam("Filter out logs by Spark job run ID") @QueryParam(LOG_ENDPOINT_JOB_RUN_ID_QP_NAME) String jobRunId,
            @ApiParam("Filter out logs using regex pattern") @QueryParam(LOG_ENDPOINT_GREP_QP_NAME) String pattern
    ) throws RESTError, IOException;

    @GET
    @Path("log/driver/scripted")
    @ApiOperation("Get last N log lines from scripted driver")
    @Produces(MediaType.TEXT_PLAIN)
    @Experimental
    LogLine.LogLineList getLogsFromScriptedDriver(
            @ApiParam("The number of log lines to read from file") @QueryParam(LOG_ENDPOINT_ROWS_QP_NAME) @DefaultValue("100") int rows,
            @ApiParam("Filter out logs by Spark job name") @QueryParam(LOG_ENDPOINT_JOB_ID_QP_NAME) String jobId,
            @ApiParam("Filter out logs by Spark job run ID") @QueryParam(LOG_ENDPOINT_JOB_RUN_ID_QP_NAME) String jobRunId,
            @ApiParam("Filter out logs using regex pattern") @QueryParam(LOG_ENDPOINT_GREP_QP_NAME) String pattern
    ) throws RESTError, IOException;

    @GET
    @Path("log/driver/launcher")
    @ApiOperation("Get last N log lines from launcher driver")
    @Produces(MediaType.TEXT_PLAIN)
    @Experimental
    LogLine.LogLineList getLogsFromLauncherDriver(
            @ApiParam("The number of log lines to read from file") @QueryParam(LOG_ENDPOINT_ROWS_QP_NAME) @DefaultValue("100") int rows,
            @ApiParam("Filter out logs by Spark job name") @QueryParam(LOG_ENDPOINT_JOB_ID_QP_NAME) String jobId,
            @ApiParam("Filter out logs by Spark job run ID") @QueryParam(LOG_ENDPOINT_JOB_RUN_ID_QP_NAME) String jobRunId,
            @ApiParam("Filter out logs using regex pattern") @QueryParam(LOG_ENDPOINT_GREP_QP_NAME) String pattern
    ) throws RESTError, IOException;

    @GET
    @Path("log/api")
    @ApiOperation("Get last N log lines from API")
    @Produces(MediaType.TEXT_PLAIN)
    @Experimental
    LogLine.LogLineList getLogsFromApi(
            @ApiParam("The number of log lines to read from file") @QueryParam(LOG_ENDPOINT_ROWS_QP_NAME) @DefaultValue("100") int rows,
            @ApiParam("Filter out logs by Spark job name") @QueryParam(LOG_ENDPOINT_JOB_ID_QP_NAME) String jobId,
            @ApiParam("Filter out logs by Spark job run ID") @QueryParam(LOG_ENDPOINT_JOB_RUN_ID_QP_NAME) String jobRunId,
            @ApiParam("Filter out logs using regex pattern") @QueryParam(LOG_ENDPOINT_GREP_QP_NAME) String pattern
    ) throws RESTError, IOException;

    // The SQL, master and worker logs take only rows and pattern, with no job filters.
    @GET
    @Path("log/sql")
    @ApiOperation("Get last N log lines from SQL")
    @Produces(MediaType.TEXT_PLAIN)
    @Experimental
    LogLine.LogLineList getLogsFromSql(
            @ApiParam("The number of log lines to read from file") @QueryParam(LOG_ENDPOINT_ROWS_QP_NAME) @DefaultValue("100") int rows,
            @ApiParam("Filter out logs using regex pattern") @QueryParam(LOG_ENDPOINT_GREP_QP_NAME) String pattern
    ) throws RESTError, IOException;

    @GET
    @Path("log/master")
    @ApiOperation("Get last N log lines from Spark Master")
    @Produces(MediaType.TEXT_PLAIN)
    @Experimental
    LogLine.LogLineList getLogsFromSparkMaster(
            @ApiParam("The number of log lines to read from file") @QueryParam(LOG_ENDPOINT_ROWS_QP_NAME) @DefaultValue("100") int rows,
            @ApiParam("Filter out logs using regex pattern") @QueryParam(LOG_ENDPOINT_GREP_QP_NAME) String pattern
    ) throws RESTError, IOException;

    @GET
    @Path("log/worker")
    @ApiOperation("Get last N log lines from Spark Worker")
    @Produces(MediaType.TEXT_PLAIN)
    @Experimental
    LogLine.LogLineList getLogsFromSparkWorker(
            @ApiParam("The number of log lines to read from file") @QueryParam(LOG_ENDPOINT_ROWS_QP_NAME) @DefaultValue("100") int rows,
            @ApiParam("Filter out logs using regex pattern") @QueryParam(LOG_ENDPOINT_GREP_QP_NAME) String pattern
    ) throws RESTError, IOException;

    // Here jobId is a required path segment rather than a filter. Unlike the other log methods,
    // rows comes last.
    @GET
    @Path("log/job/{jobId}")
    @ApiOperation("Get all logs related to job")
    @Produces(MediaType.TEXT_PLAIN)
    @Experimental
    LogLine.LogLineList getLogsForJob(
            @ApiParam("Job config ID of the Spark job to get logs for") @PathParam("jobId") final String jobId,
            @ApiParam("Filter out logs by Spark job run ID") @QueryParam(LOG_ENDPOINT_JOB_RUN_ID_QP_NAME) final String jobRunId,
            @ApiParam("The number of log lines to read from file") @QueryParam(LOG_ENDPOINT_ROWS_QP_NAME) @DefaultValue("100") int rows
    ) throws RESTError, IOException;

    @DELETE
    @Path("driver")
    @ApiOperation("Stop the Spark driver process")
    void stopSparkContext() throws RESTError;

    // Overrides the class JSON type: the JAR is returned as an octet stream inside the Response.
    @GET
    @Path("jar")
    @Produces({MediaType.APPLICATION_OCTET_STREAM})
    @ApiOperation("Get the shaded JAR for running Spark jobs")
    Response getUberjar() throws RESTError;

    // Returns a plain String even though the class produces JSON.
    @GET
    @Path("master")
    @ApiOperation("Return a string containing the Spark master URL")
    String getMaster() throws RESTError;

    @GET
    @Path("master/status")
    @ApiOperation("Get the status of all the available Spark masters")
    List<SparkMasterStatus> getAllMasterStatus() throws RESTError;

    @GET
    @Path("master/config")
    @ApiOperation("Get a list of Spark master processes in the cluster")
    List<MasterConfig> getMasters();

    @GET
    @Path("worker/config")
    @ApiOperation("Get a list of Spark worker processes in the cluster")
    List<WorkerConfig> getWorkers();

    @GET
    @Path("driver/status")
    @ApiOperation("Get the location of all the current Spark drivers")
    Map<String, SparkDriverRegistration> getDrivers() throws RESTError;

    @GET
    @Path("schema")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation("Get the schema for all the Spark job types")
    ObjectType getConfigurationTypes() throws RESTError;

    // type is an optional filter and is null when omitted.
    @DELETE
    @Path("jobs")
    @ApiOperation("Stop all running Spark jobs")
    void stopAllJobs(@ApiParam("Filter to stop jobs of a specific type, such as aggregations") @QueryParam(P_TYPE) String type) throws RESTError;

    @GET
    @Path("jobs")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation("List all running Spark jobs")
    JobList listAllJobs(@ApiParam("Filter to list jobs of a specific type, such as custom script") @QueryParam(P_TYPE) String type) throws RESTError;

    // jobs/{id} and jobs/{id}/{key} are told apart by segment count, and GET, POST and DELETE on
    // jobs/{id} by verb.
    @GET
    @Path("jobs/{id}")
    @ApiOperation("Retrieve status of a running Spark job")
    SparkJobStatus getJobStatus(@ApiParam("Spark job ID") @PathParam("id") String id) throws RESTError;

    // Returns a Response rather than a typed model, so this signature does not fix the entity type
    // for a key.
    @GET
    @Path("jobs/{id}/{key}")
    @ApiOperation("Retrieve status of a running Spark job")
    Response getDataFromStatus(@ApiParam("Spark job ID") @PathParam("id") String id, @ApiParam("Key name") @PathParam("key") String key) throws RESTError;


    @DELETE
    @Path("jobs/{id}")
    @ApiOperation("Stop a running Spark job")
    void stopJob(@ApiParam("Spark job ID") @PathParam("id") String id) throws RESTError;

    // sync is a Boolean, so it is null, not false, when absent. Other query parameters, read
    // through uriInfo, may add job properties.
    @POST
    @Path("jobs")
    @Consumes({MediaType.APPLICATION_JSON})
    @ApiOperation("Start a Spark job using the provided configuration. A unique ID will be automatically assigned and " +
            "returned to the caller. Returns current status of that job")
    SparkJobStatus startUndefinedJob(
            @ApiParam("When true, run the job synchronously; the request will not return until the job is complete") @QueryParam(P_SYNC) Boolean sync,
            @ApiParam("Spark job configuration. A unique ID will be assigned to this configuration") SparkJobConfig jobConfig,
            @ApiParam("Query parameters may be used for adding job properties") @Context UriInfo uriInfo
    ) throws RESTError;

    // Accepts any content type so the script can be sent raw. A missing Content-Type header falls
    // back to application/octet-stream. rows is an Integer and stays null when not given. Script
    // results come back in the job status as flat strings, not JSON.
    @POST
    @Path("script")
    @Consumes({MediaType.WILDCARD})
    @ApiOperation(value = "Execute an arbitrary Scala script", notes = "Results of computation can be returned to the caller as a part of the job status, by assigning the result in the script to a variable called `result`. The `result` is flat strings and not JSON. You can use `sqlContext.read.json(\u2026\u200b)` to read this file as a `DataFrame`.")
    SparkJobStatus startUndefinedScriptedJob(
            @ApiParam("When true, run the job synchronously; the request will not return until the job is complete") @QueryParam(P_SYNC) Boolean sync,
            @ApiParam("Page size for reading out of Solr") @QueryParam(P_ROWS) Integer rows,
            @ApiParam("The media type of the entity body") @ExternalDocs(value = "See RFC-2616", url = "https://www.w3.org/Protocols/rfc2616/rfc2616-sec14.html") @HeaderParam(HttpHeaders.CONTENT_TYPE) @DefaultValue(MediaType.APPLICATION_OCTET_STREAM) String contentType,
            @ApiParam("Scala script") byte[] script,
            @ApiParam("Query parameters may be used for adding job properties") @Context UriInfo uriInfo
    ) throws RESTError;

    // Starts from a stored definition, so no config body is sent. A POST to plain "jobs" instead
    // carries a new config that gets its own ID.
    @POST
    @Path("jobs/{id}")
    @ApiOperation("Start a Spark job using an existing job definition")
    SparkJobStatus startJob(
            @ApiParam("Spark job ID") @PathParam("id") String id,
            @ApiParam("When true, run the job synchronously; the request will not return until the job is complete") @QueryParam(P_SYNC) Boolean sync,
            @Context UriInfo uriInfo
    ) throws RESTError;

    @GET
    @Path("reports/{type}")
    @ApiOperation("Get job results of a specific type")
    SearchAPI.SearchResponse getJobResults(
            @ApiParam("Spark Job type") @PathParam(P_TYPE) String type,
            @ApiParam("Fusion collection") @QueryParam("collection") String collection,
            @ApiParam("Filter results by query") @QueryParam("query") String query,
            @ApiParam("Filter results by adding filter queries") @QueryParam("filters") List<String> filters
    ) throws RESTError;

    @GET
    @Path("configurations")
    @ApiOperation("List existing Spark job configurations")
    List<SparkJobConfig> listConfigurations() throws RESTError;

    @POST
    @Path("configurations")
    @ApiOperation("Create a new Spark job configuration")
    SparkJobConfig createConfiguration(@ApiParam("JSON-formatted configuration values") SparkJobConfig jobConfig) throws RESTError;

    @GET
    @Path("configurations/{id}")
    @ApiOperation("Retrieve a Spark job configuration")
    SparkJobConfig getConfiguration(@ApiParam("Spark configuration ID") @PathParam("id") String id) throws RESTError;

    // The ID in the path names the config to replace; the body holds the new values.
    @PUT
    @Path("configurations/{id}")
    @ApiOperation("Update an existing Spark job configuration")
    SparkJobConfig updateConfiguration(@ApiParam("Spark configuration ID") @PathParam("id") String id, @ApiParam("JSON-formatted configuration values") SparkJobConfig jobConfig) throws RESTError;

    @DELETE
    @Path("configurations/{id}")
    @ApiOperation("Delete an existing job configuration")
    void deleteConfiguration(@ApiParam("Spark configuration ID") @PathParam("id") String id) throws RESTError;

    // All three values are required. Collection and aggregation ID come from the path, and jobId
    // from the query. The literal "output" segment keeps this apart from DELETE jobs/{id}.
    @DELETE
    @Path("jobs/{collection}/{id}/output")
    @ApiOperation("Delete an aggregation job's output")
    void deleteJobOutput(
            @ApiParam(value="Collection name", required = true) @PathParam("collection") String collection,
            @ApiParam(value="Aggregation ID", required = true) @PathParam("id") String id,
            @ApiParam(value="Job ID", required = true) @QueryParam("jobId") String jobId
    ) throws RESTError;

}
