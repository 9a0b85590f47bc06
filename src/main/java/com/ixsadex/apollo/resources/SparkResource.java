/*
 * Exposes the Spark service over REST: cluster health and master, worker and driver status, log
 * tails, the shaded classpath jar, job schema, the lifecycle of running jobs, and CRUD for stored
 * job configurations. Stored configurations live in the injected SparkConfigStore, and running
 * jobs are handled by SparkJobManager, which prepares, skips or submits them through the shared
 * SparkClient. Every start path funnels into startJobInternal, which applies the license gate,
 * converts SQL-template and bulk-loader configs into runnable forms, and records the job id in the
 * JobStoreHelper before submission. Configuration writes and deletes go through the request-scoped
 * CrudHelper, whose builders let link-tracking strategies run around the store operation. Log
 * endpoints read files under the application home and return the last N lines, optionally filtered
 * by job, run or regex.
 */
package com.ixsadex.apollo.resources;

import com.codahale.metrics.annotation.Timed;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.AggregatorJobConfig;
import com.ixsadex.apollo.aggregation.SQLTemplateJobConfig;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.CollectionClientResource;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.client.resources.JobClientResource;
import com.ixsadex.apollo.client.resources.SparkClientResource;
import com.ixsadex.apollo.common.JobList;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.common.models.LogLine;
import com.ixsadex.apollo.common.models.MasterConfig;
import com.ixsadex.apollo.common.models.SparkDriverRegistration;
import com.ixsadex.apollo.common.models.SparkHealthStatus;
import com.ixsadex.apollo.common.models.SparkMasterStatus;
import com.ixsadex.apollo.common.models.WorkerConfig;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.util.UUIDUtils;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.LinkExtractingUpdateStrategy;
import com.ixsadex.apollo.component.crud.CrudHelper;
import com.ixsadex.apollo.component.crud.DeleteFunction;
import com.ixsadex.apollo.component.crud.InContextDeleteStrategy;
import com.ixsadex.apollo.component.crud.InContextUpdateStrategy;
import com.ixsadex.apollo.component.crud.ListFunction;
import com.ixsadex.apollo.component.crud.ReadFunction;
import com.ixsadex.apollo.component.crud.UpdateBuilder;
import com.ixsadex.apollo.component.crud.UpdateFunction;
import com.ixsadex.apollo.exec.ShadedClassPath;
import com.ixsadex.apollo.license.LicenseManager;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.StringType;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.rest.Stateful;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.service.aggregation.AggregatorErrors;
import com.ixsadex.apollo.service.spark.SparkErrors;
import com.ixsadex.apollo.service.stateful.JobStoreHelper;
import com.ixsadex.apollo.service.stateful.StatefulJobStoreFactory;
import com.ixsadex.apollo.solr.client.SearchAPI;
import com.ixsadex.apollo.solr.query.SolrQueryHelper;
import com.ixsadex.apollo.spark.SparkJobConfig;
import com.ixsadex.apollo.spark.SparkJobResult;
import com.ixsadex.apollo.spark.SparkJobStatus;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.spark.SparkDriverLocator;
import com.ixsadex.spark.SparkUtil;
import com.ixsadex.spark.client.SparkClassPath;
import com.ixsadex.spark.client.SparkClient;
import com.ixsadex.spark.client.SparkClientComposite;
import com.ixsadex.spark.cluster.SparkMasterLocator;
import com.ixsadex.spark.job.SparkConfigStore;
import com.ixsadex.spark.job.SparkJobBuilder;
import com.ixsadex.spark.job.SparkJobFactory;
import com.ixsadex.spark.job.SparkJobManager;
import com.ixsadex.spark.job.config.ScriptJobConfig;
import com.ixsadex.spark.job.config.sql.SparkSQLLoaderJobConfig;
import com.ixsadex.spark.job.sql.SparkSQLLoaderJobBuilder;
import com.ixsadex.spark.master.MasterStore;
import com.ixsadex.spark.worker.WorkerStore;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;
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
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.IOUtils;
import org.apache.http.annotation.Experimental;
import org.apache.spark.deploy.DeployMessages;
import org.apache.spark.deploy.SparkMasterRPCClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * JAX-RS resource mounted at /spark, with JSON as the default for both request and response
 * bodies. It also implements SparkClientResource, so getHealthStatus can reach the same
 * listAllJobs operation through the client interface.
 */
@ServiceName("spark")
@Path("/spark")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public class SparkResource extends AbstractResource implements SparkClientResource {
  private static final Logger log = LoggerFactory.getLogger(SparkResource.class);

  // Used with matches(), so a key must begin with "spark" to be kept. The dot is a regex wildcard,
  // so "spark.executor.memory" and also "sparkfoo" pass, while "fusion.spark.x" fails because the
  // match is anchored at the first character.
  private static final Pattern sparkPrefixPattern = Pattern.compile("spark.*");

  private final SparkClient sparkClient;
  private final SparkClassPath sparkClassPath;
  private final SparkMasterLocator sparkMasterLocator;
  private final SparkDriverLocator sparkDriverLocator;
  private final MasterStore masterStore;
  private final WorkerStore workerStore;
  private final ClientComponent clientComponent;
  private final ConfigurationComponent configurationComponent;
  private final SparkJobManager sparkJobManager;
  // Source of stored job configurations for the configuration endpoints, startJob, getLogsForJob,
  // listAllJobs and deleteJobOutput.
  private SparkConfigStore configStore = null;
  // Tracks which job ids this service has submitted. startJobInternal adds to it, and
  // stopSparkContext and stopAllJobs clear it.
  private JobStoreHelper jobStoreHelper;
  private final ObjectMapper mapper;
  private final SchemaValidator schemaValidator;
  private final LinkManager linkManager;
  private final LicenseManager licenseManager;
  private final SparkMasterRPCClient sparkMasterRPCClient;
  private final SolrQueryHelper solrQueryHelper;
  private final FusionClient fusionClient;
  private final CollectionComponent collectionComponent;

  // these are the types of Spark jobs we allow even in the basic Fusion version
  private static final ImmutableSet<String> BASIC_JOBS = ImmutableSet.<String>builder().add("script",
          "custom_spark_job", "aggregation", "parallel-bulk-loader")
          .build();

  // Injected per request by JAX-RS rather than through the constructor, so it is only usable
  // inside request-handling methods, never in the constructor.
  @Context
  private CrudHelper crudHelper;

  // Every collaborator is injected. The only derived member is jobStoreHelper, which is built here
  // from the service name, this class and the job store factory.
  @Inject
  public SparkResource(final SparkClientComposite sparkClient,
                       ServiceInstanceFactory serviceFactory,
                       SparkClassPath sparkClassPath,
                       SparkMasterLocator sparkMasterLocator,
                       MasterStore masterStore,
                       ClientComponent clientComponent,
                       ConfigurationComponent configurationComponent,
                       SparkJobManager sparkJobManager,
                       SparkConfigStore configStore,
                       ObjectMapper mapper,
                       SparkDriverLocator sparkDriverLocator,
                       final StatefulJobStoreFactory jobStoreFactory,
                       WorkerStore workerStore,
                       SchemaValidator schemaValidator,
                       LinkManager linkManager,
                       LicenseManager licenseManager,
                       SparkMasterRPCClient sparkMasterRPCClient,
                       SolrQueryHelper solrQueryHelper,
                       CollectionComponent collectionComponent,
                       FusionClient fusionClient)

  {
    super(serviceFactory);
    this.sparkClient = sparkClient;
    this.sparkClassPath = sparkClassPath;
    this.sparkMasterLocator = sparkMasterLocator;
    this.masterStore = masterStore;
    this.clientComponent = clientComponent;
    this.configurationComponent = configurationComponent;
    this.sparkJobManager = sparkJobManager;
    this.configStore = configStore;
    this.mapper = mapper;
    this.sparkDriverLocator = sparkDriverLocator;
    this.schemaValidator = schemaValidator;
    // Built here rather than injected, so it is keyed to the "spark" service name and this
    // resource class.
    this.jobStoreHelper = new JobStoreHelper("spark", SparkResource.class, serviceFactory, jobStoreFactory);
    this.workerStore = workerStore;
    this.linkManager = linkManager;
    this.licenseManager = licenseManager;
    this.sparkMasterRPCClient = sparkMasterRPCClient;
    this.collectionComponent = collectionComponent;
    this.solrQueryHelper = solrQueryHelper;
    this.fusionClient = fusionClient;
  }

  // Builds a health report by classifying the master URL, fetching cluster details for standalone
  // mode, listing active and finished jobs, and collecting the spark.* configuration keys. A
  // failure while listing jobs is only logged and leaves the job maps empty, but a missing active
  // master in standalone mode aborts the whole call.
  @GET
  @Path("/info")
  @Produces({MediaType.APPLICATION_JSON})
  public SparkHealthStatus getHealthStatus() throws RESTError {
    String masterUrl = getMaster();
    SparkHealthStatus.CLUSTER_TYPE mode;
    if (masterUrl.startsWith("local")) {
      mode = SparkHealthStatus.CLUSTER_TYPE.LOCAL;
    } else if (masterUrl.startsWith("spark")) {
      mode = SparkHealthStatus.CLUSTER_TYPE.STANDALONE;
    } else {
      mode = SparkHealthStatus.CLUSTER_TYPE.NONE;
    }

    // Empty for every mode except STANDALONE, and it throws if no master in the cluster is active.
    final Optional<SparkHealthStatus.ClusterInfo> clusterInfo = getClusterInfo(mode);

    Map<String, List<SparkHealthStatus.SparkJobInfo>> activeJobsMap = new HashMap<>();
    Map<String, List<SparkHealthStatus.SparkJobInfo>> finishedJobsMap = new HashMap<>();

    // Goes through the client interface instead of calling listAllJobs directly. The trailing
    // get() unwraps the client's result, and any exception from it falls into the catch below.
    try {
      JobList jobs = fusionClient.target(SparkClientResource.class).get(client -> client.listAllJobs(null))
              .get();

      Map<String, Map<String, List<SparkHealthStatus.SparkJobInfo>>> activeJobs = jobs.getActiveJobs();
      Map<String, Map<String, List<SparkHealthStatus.SparkJobInfo>>> completedJobs = jobs.getFinishedJobs();

      // Flattens the type -> jobId -> infos nesting into jobId -> infos. If the same jobId appears
      // under two types, the type visited later overwrites the earlier entry.
      for (String type : activeJobs.keySet()) {
        for (String jobId : activeJobs.get(type).keySet()) {
          activeJobsMap.put(jobId, activeJobs.get(type).get(jobId));
        }
      }
      for (String type : completedJobs.keySet()) {
        for (String jobId : completedJobs.get(type).keySet()) {
          finishedJobsMap.put(jobId, completedJobs.get(type).get(jobId));
        }
      }
    } catch (Exception e) {
      // Only the message is logged and the health report is still returned, with whatever maps
      // were filled before the failure.
      log.error("Failed to get current running jobs {}", e.getMessage());
    }

    Configuration allConfig = this.configurationComponent.getConfiguration();
    // Only keys matching sparkPrefixPattern are copied, and each keeps its raw property value.
    Map<String, Object> config = sparkConfigMap(allConfig);
    SparkHealthStatus healthStatus;
    // Without cluster info, the status is built with a null cluster info argument; the remaining
    // fields are the same in both branches.
    if (clusterInfo.isPresent()) {
      healthStatus = new SparkHealthStatus(mode, masterUrl, clusterInfo.get(), activeJobsMap, finishedJobsMap, config);
    } else {
      healthStatus = new SparkHealthStatus(mode, masterUrl, null, activeJobsMap, finishedJobsMap, config);
    }

    return healthStatus;
  }

  // Walks every configuration key and keeps the ones whose whole name matches the "spark" prefix
  // pattern. The result is a fresh map, so changing it does not affect the configuration.
  private Map<String, Object> sparkConfigMap(Configuration conf) {
    Map<String, Object> map = new HashMap<>();
    Iterator<String> keys = conf.getKeys();
    while (keys.hasNext()) {
      String key = keys.next();
      if (sparkPrefixPattern.matcher(key).matches()) {
        map.put(key, conf.getProperty(key));
      }
    }
    return map;
  }

  // Only STANDALONE mode yields cluster info. Master statuses are gathered first, the active one
  // is picked, and that master is queried over RPC for its state, which is then parsed together
  // with all the statuses.
  private Optional<SparkHealthStatus.ClusterInfo> getClusterInfo(SparkHealthStatus.CLUSTER_TYPE type) throws RESTError {
    if (type == SparkHealthStatus.CLUSTER_TYPE.STANDALONE) {
      final List<SparkMasterStatus> masterStatuses = getAllMasterStatus();
      final SparkMasterStatus activeMaster = SparkUtil.getActiveSparkMasterStatus(masterStatuses);

      if (activeMaster == null) {
        final String urls = masterStatuses.stream().map(s -> s.url).collect(Collectors.joining(","));
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR,
                Errors.Unknown,
                "Could not find active master in Spark cluster. Masters: " + urls);
      }

      // Queries the active master's URL with the configuration component; the response is parsed
      // in the next step into cluster info.
      DeployMessages.MasterStateResponse response = sparkMasterRPCClient.getMasterState(activeMaster.url,
              configurationComponent, 3);

      return Optional.of(SparkUtil.parseMasterResponseToClusterInfo(response, activeMaster, masterStatuses));
    }

    return Optional.empty();
  }

  // Tails the default driver log. rows defaults to 100, and jobId, jobRunId and pattern are
  // optional filters passed through to the reader.
  @GET
  @Path("/log/driver/default")
  @ApiOperation("Get last N log lines from default driver")
  @Produces({MediaType.TEXT_PLAIN})
  @Stateful(collectAll = true)
  public LogLine.LogLineList getLogsFromDefaultDriver(@QueryParam("rows") @DefaultValue("100") int rows,
                                                      @QueryParam("jobId") String jobId,
                                                      @QueryParam("jobRunId") String jobRunId,
                                                      @QueryParam("pattern") String pattern)
          throws RESTError, IOException {

    // Resolved under the API log directory, which LOG_DIR can override.
    return readLastNLinesFromApiLogHome("spark-driver-default.log", rows, jobId, jobRunId, pattern);
  }

  @GET
  @Path("/log/driver/scripted")
  @ApiOperation("Get last N log lines from scripted driver")
  @Produces({MediaType.TEXT_PLAIN})
  @Stateful(collectAll = true)
  public LogLine.LogLineList getLogsFromScriptedDriver(@QueryParam("rows") @DefaultValue("100") int rows,
                                                       @QueryParam("jobId") String jobId,
                                                       @QueryParam("jobRunId") String jobRunId,
                                                       @QueryParam("pattern") String pattern)
          throws RESTError, IOException {

    return readLastNLinesFromApiLogHome("spark-driver-scripted.log", rows, jobId, jobRunId, pattern);
  }

  @GET
  @Path("/log/driver/launcher")
  @ApiOperation("Get last N log lines from launcher driver")
  @Produces({MediaType.TEXT_PLAIN})
  @Stateful(collectAll = true)
  public LogLine.LogLineList getLogsFromLauncherDriver(@QueryParam("rows") @DefaultValue("100") int rows,
                                                       @QueryParam("jobId") String jobId,
                                                       @QueryParam("jobRunId") String jobRunId,
                                                       @QueryParam("pattern") String pattern)
          throws RESTError, IOException {

    return readLastNLinesFromApiLogHome("spark-driver-launcher.log", rows, jobId, jobRunId, pattern);
  }

  @GET
  @Path("/log/api")
  @ApiOperation("Get last N log lines from launcher driver")
  @Produces({MediaType.TEXT_PLAIN})
  @Stateful(collectAll = true)
  public LogLine.LogLineList getLogsFromApi(@QueryParam("rows") @DefaultValue("100") int rows,
                                            @QueryParam("jobId") String jobId,
                                            @QueryParam("jobRunId") String jobRunId,
                                            @QueryParam("pattern") String pattern)
          throws RESTError, IOException {

    return readLastNLinesFromApiLogHome("api.log", rows, jobId, jobRunId, pattern);
  }

  @GET
  @Path("/log/sql")
  @ApiOperation("Get last N log lines from SQL log")
  @Produces({MediaType.TEXT_PLAIN})
  @Stateful(collectAll = true)
  public LogLine.LogLineList getLogsFromSql(@QueryParam("rows") @DefaultValue("100") int rows, @QueryParam("pattern") String pattern)
          throws RESTError, IOException {

    // Unlike the driver logs, the service-based logs are resolved under
    // <appHome>/var/log/<service> with no LOG_DIR override and no job filters.
    return readLastNLinesFromFusionService("sql.log", rows, pattern, "sql");
  }

  @GET
  @Path("/log/master")
  @ApiOperation("Get last N log lines from Spark Master")
  @Produces({MediaType.TEXT_PLAIN})
  @Stateful(collectAll = true)
  @Experimental
  public LogLine.LogLineList getLogsFromSparkMaster(@ApiParam("The number of log lines to read from file")
                                                    @DefaultValue("100") @QueryParam("rows") int rows,
                                                    @ApiParam("Filter out logs using regex pattern")
                                                    @QueryParam("pattern") String pattern)
      throws RESTError, IOException {
    // Reads spark-master.log from the spark-master subdirectory of the log root.
    return readLastNLinesFromFusionService("spark-master.log", rows, pattern, "spark-master");
  }

  @GET
  @Path("/log/worker")
  @ApiOperation("Get last N log lines from Spark Master")
  @Produces({MediaType.TEXT_PLAIN})
  @Stateful(collectAll = true)
  @Experimental
  public LogLine.LogLineList getLogsFromSparkWorker(@ApiParam("The number of log lines to read from file")
                                                    @DefaultValue("100") @QueryParam("rows") int rows,
                                                    @ApiParam("Filter out logs using regex pattern")
                                                    @QueryParam("pattern") String pattern)
      throws RESTError, IOException {
    return readLastNLinesFromFusionService("spark-worker.log", rows, pattern, "spark-worker");
  }

  // Resolves the API log directory, then returns the last rows lines of logFile, filtered by
  // jobId, jobRunId and regex pattern. Callers get an empty list, not an error, when the file does
  // not exist. For example, with appHome /opt/app and no LOG_DIR set, the file read is
  // /opt/app/var/log/api/api.log.
  private LogLine.LogLineList readLastNLinesFromApiLogHome(final String logFile, final int rows,
                                                           final String jobId, final String jobRunId, final String pattern) throws RESTError, IOException {
    final String fusionHome = configurationComponent.getAppHome();
    if (fusionHome == null) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR,
              Errors.General,
              "Failed to resolve FUSION_HOME dir");
    }
    // LOG_DIR takes precedence over the default, which is <appHome>/var/log/api made absolute.
    final String logDir = configurationComponent.getString("LOG_DIR",
            Paths.get(fusionHome, "var", "log", "api").toAbsolutePath().toString());

    if (logDir == null) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR,
              Errors.General,
              "Failed to resolve log dir for API service");
    }

    File file = new File(logDir, logFile);

    if (!file.exists()) {
      // a missing log file yields an empty list
      return new LogLine.LogLineList();
    }

    // Job and run filters are passed as given. Null values are what the service-log reader passes
    // when it wants no job filtering.
    return SparkUtil.readLastNLinesFromLog(file, rows, jobId, jobRunId, pattern);
  }

  // Like readLastNLinesFromApiLogHome, but the directory is fixed to <appHome>/var/log/<service>.
  // For example, service "sql" and file "sql.log" read /opt/app/var/log/sql/sql.log when appHome
  // is /opt/app.
  private LogLine.LogLineList readLastNLinesFromFusionService(String logFile, int rows, String pattern, String service)
      throws RESTError, IOException {
    String fusionHome = configurationComponent.getAppHome();
    if (fusionHome == null) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR,
          Errors.General,
          "Failed to resolve FUSION_HOME dir");
    }

    // Despite the variable name, this directory is built from whichever service name is passed in,
    // not only sql.
    String sqlDir = Paths.get(fusionHome, "var", "log", service).toAbsolutePath().toString();

    File file = new File(sqlDir, logFile);

    if (!file.exists()) {
      // a missing log file yields an empty list
      return new LogLine.LogLineList();
    }

    // Job and run filters are null because these logs are read without job filtering; only the
    // regex pattern applies.
    return SparkUtil.readLastNLinesFromLog(file, rows, null, null, pattern);
  }

  // getConfiguration throws NOT_FOUND for an unknown jobId before any log is read. The result can
  // hold up to 2 × rows lines, because the driver and API tails are each capped at rows
  // separately.
  @GET
  @Stateful(collectAll = true)
  @Path("/log/job/{jobId}")
  @Produces({MediaType.TEXT_PLAIN})
  public LogLine.LogLineList getLogsForJob(@PathParam("jobId") String jobId,
                                           @QueryParam("jobRunId") String jobRunId,
                                           @DefaultValue("100") @QueryParam("rows") int rows)
          throws RESTError, IOException {
    // figure out which driver log we need based on the job type

    final SparkJobConfig jobConfig = getConfiguration(jobId);
    LogLine.LogLineList driverLogs;

    // Job type picks the driver log: "script" reads the scripted log, "custom_spark_job" reads the
    // launcher log, and every other type reads the default log.
    if (jobConfig.getType().equals("script")) {
      driverLogs = readLastNLinesFromApiLogHome("spark-driver-scripted.log",
              rows, jobId, jobRunId, null);
    } else if (jobConfig.getType().equals("custom_spark_job")) {
      driverLogs = readLastNLinesFromApiLogHome("spark-driver-launcher.log",
              rows, jobId, jobRunId, null);
    } else {
      driverLogs = readLastNLinesFromApiLogHome("spark-driver-default.log",
              rows, jobId, jobRunId, null);
    }

    // The API log is always read as well, filtered by the same job and run ids.
    final LogLine.LogLineList apiLogs = readLastNLinesFromApiLogHome("api.log", rows, jobId, jobRunId, null);
    // When only one of the two lists has lines, that list is returned as is, with no sorting.
    if (driverLogs.isEmpty() && apiLogs.isEmpty()) {
      return new LogLine.LogLineList();
    }

    if (driverLogs.isEmpty()) {
      return apiLogs;
    }

    if (apiLogs.isEmpty()) {
      return driverLogs;
    }

    // The driver lines are appended into the API list, so the returned list is apiLogs itself, now
    // holding both sources.
    apiLogs.addAll(driverLogs);
    // Sorting uses LogLine's natural ordering, which interleaves the two sources into one
    // sequence.
    Collections.sort(apiLogs);
    return apiLogs;
  }

  // Closes the shared Spark client and then clears the job store. If close throws, the job store
  // is left untouched and the failure is returned as a FAILURE_TO_STOP error.
  @DELETE
  @Path("/driver")
  @Stateful(collectAll = true)
  public void stopSparkContext() throws RESTError {
    log.info("Shutting down Spark driver");
    try {
      // Must run before deleteAllJobs: an IOException here skips the job store cleanup.
      sparkClient.close();
      jobStoreHelper.deleteAllJobs();
    } catch (IOException e) {
      log.error("Error while shutting down Spark driver: ", e);
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR,
              SparkErrors.FAILURE_TO_STOP,
              "Error while shutting down Spark Driver: " + e.getMessage());
    }
  }

  // Streams the shaded classpath jar as an octet stream and sets the ETag to the jar's hex hash
  // when one is available. Only the first path from the classpath is served.
  @GET
  @Path("/jar")
  @Produces(MediaType.APPLICATION_OCTET_STREAM)
  public Response getUberjar() throws RESTError {
    try{
      ShadedClassPath classPath = sparkClassPath.createClassPath();
      // create() produces the jar files; only the first one is used below, so more than one result
      // makes the served jar depend on list order.
      List<String> paths = Lists.newArrayList(classPath.create());
      final String hexHash = classPath.getHexHash();
      // An empty result throws UberJarFailure. This RESTError is not an IOException, so it passes
      // straight through the catch block below.
      if (paths.isEmpty()) {
        log.warn("No file paths returned from shaded classpath. That isn't right.");
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR,
                SparkErrors.UberJarFailure,
                "Error while writing shaded classpath jar");
      } else if (paths.size() > 1) {
        log.warn("Warning: more than one jar returned from ShadedClassPath.create. This should not happen. We will " +
                "attempt to continue, but behavior is nondeterministic.");
      }

      // The stream is opened now, while still inside the try, so a missing file surfaces as an
      // IOException and becomes the 500 error below.
      final FileInputStream instream = new FileInputStream(paths.get(0));
      // The copy runs later, when the JAX-RS runtime writes the response body; the finally block
      // closes the input stream even if the copy fails.
      StreamingOutput streamingOutput = new StreamingOutput() {
        @Override
        public void write(OutputStream output) throws IOException, WebApplicationException {
          try {
            IOUtils.copy(instream, output);
          } finally {
            instream.close();
          }
        }
      };

      // The jar is sent as the response entity; the hash, if any, is attached before building.
      Response.ResponseBuilder responseBuilder = Response.ok(streamingOutput);

      // add the hash of the contents to the response, guarding against null
      if (hexHash != null) {
        // The hash becomes the response's entity tag, so clients can compare it with a jar they
        // already hold.
        responseBuilder = responseBuilder.tag(hexHash);
      }
      return responseBuilder.build();

    } catch (IOException e) {
      log.error("Error while writing or returning classpath jar: ", e);
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR,
              SparkErrors.UberJarFailure,
              "Error while writing shaded classpath jar");
    }
  }

  // Returns whatever URL the master locator resolves. getHealthStatus derives the cluster mode
  // from its prefix.
  @GET
  @Path("/master")
  public String getMaster() throws RESTError {
    return sparkMasterLocator.getMasterURL();
  }

  @GET
  @Path("/master/config")
  public List<MasterConfig> getMasters() {
    return masterStore.getItems();
  }

  @GET
  @Path("/worker/config")
  public List<WorkerConfig> getWorkers() {
    return workerStore.getItems();
  }

  // A configured spark.master.url short-circuits discovery: the result is a single status carrying
  // that URL with status "EXTERNAL". Otherwise statuses come from every master in the master
  // store.
  @GET
  @Path("/master/status")
  public List<SparkMasterStatus> getAllMasterStatus() throws RESTError {
    // The default is null, so only an explicitly set key counts as an external master.
    String externalMaster = configurationComponent.getString("spark.master.url", null);
    if (externalMaster != null) {
      SparkMasterStatus status = new SparkMasterStatus();
      status.url = externalMaster;
      status.status = "EXTERNAL";
      return Collections.singletonList(status);
    }

    // Statuses for all masters known to the store, gathered with the client component's help.
    return SparkUtil.getAllSparkMasterStatuses(masterStore, clientComponent);
  }

  // Returns the driver locator's registered drivers, keyed as the locator provides them.
  @GET
  @Path("/driver/status")
  public Map<String, SparkDriverRegistration> getDrivers() throws RESTError {
    return this.sparkDriverLocator.getRegisteredDrivers();
  }

  // Builds one JSON schema whose oneOf array has one branch per allowed job type. Each branch pins
  // "type" to a single read-only value, so a config's type selects its branch.
  @GET
  @Path("/schema")
  @Produces(MediaType.APPLICATION_JSON)
  public ObjectType getConfigurationTypes() throws RESTError {

    // just return a big old oneOf array with all the known job types

    ObjectType sparkJobSchema = ObjectType.create();

    SparkJobFactory sjf = sparkJobManager.getSparkJobFactory();
    Set<String> experimentalJobs = sjf.getExperimentalTypes();
    // Experimental job types are shown only when the license check passes and
    // fusion.spark.enable.experimental.jobs is true. Without a license the flag is not even read.
    boolean enableExperimentalJobs = isLicensed()
            ? configurationComponent.getBoolean("fusion.spark.enable.experimental.jobs", false)
            : false;

    // Without a license, only the basic job types that have a registered builder remain.
    Map<String,SparkJobBuilder> registeredJobTypes = filterJobsByLicensedCapability(sjf.getRegisteredSparkJobTypes());
    log.debug("Found "+registeredJobTypes.size()+" registered Spark job types (with experimental? "+
            enableExperimentalJobs+"): "+registeredJobTypes.keySet());

    // Filter out experimental jobs and QualityJob
    registeredJobTypes.keySet().stream()
            .filter(t -> !"quality".equals(t))
            .filter(t -> enableExperimentalJobs || !experimentalJobs.contains(t))
            .forEach(type -> {
              // The builder's config class is turned into an object schema by SchemaGenerator, and
              // the type property and required list are added on top of it.
              SparkJobBuilder<?> builder = registeredJobTypes.get(type);
              Class<?> configClass = builder.getConfigClass();
              log.debug("Building schema for class "+configClass.getName());
              ObjectType oneOfSchema = SchemaGenerator.processObject(configClass);
              // The property defaults to, and only accepts, the job type's own name. For "script",
              // the only valid value is "script".
              oneOfSchema.withProperty("type", StringType.create()
                      .withTitle("Spark Job Type")
                      .withHints("readonly")
                      .withDefaultValue(type)
                      .withAllowedValues(type));
              oneOfSchema.withRequired("type");
              // support pass through properties not defined in the base spark job config model
              oneOfSchema.withAdditionalProperties(true);
              if (log.isDebugEnabled()) {
                try {
                  log.debug("Adding schema for job type "+type+": "+mapper.writeValueAsString(oneOfSchema));
                } catch (IOException e) {}
              }
              // Branches are added in the key-set iteration order of the registered map.
              sparkJobSchema.addOneOf(oneOfSchema);
            });

    return sparkJobSchema;
  }

  // Groups every job status by job type and job id. A null type lists all jobs; otherwise the
  // manager is asked only for that type.
  @Override
  @GET
  @Path("/jobs")
  @Stateful(collectAll = true)
  @Timed
  public JobList listAllJobs(@QueryParam("type") String type) throws RESTError {
    JobList result = new JobList();
    // The manager returns a multimap, so one job id may appear in several entries; each non-null
    // entry is added to the result.
    for (Map.Entry<String, SparkJobStatus> e : sparkJobManager.getJobStatuses(type).entries()) {
      SparkJobStatus aStatus = e.getValue();
      // Null statuses are skipped and never appear in the result.
      if (aStatus != null) {
        SparkJobConfig jobConfig = aStatus.getJobConfig();
        String jobType = null;
        // Type resolution order: the status's own config type, then the requested type filter,
        // then the stored configuration. The last lookup throws NOT_FOUND when no stored config
        // exists for that id.
        if (jobConfig == null) {
          if (type != null) {
            jobType = type;
          } else {
            jobConfig = getConfiguration(e.getKey());
            jobType = jobConfig.getType();
          }
        } else {
          jobType = jobConfig.getType();
        }
        // Adds the status under its resolved type and job id.
        result.addJob(jobType, e.getKey(), aStatus);
      }
    }

    if (log.isDebugEnabled()) {
      log.debug("List "+(type != null ? type : "ALL")+" jobs returning: "+result);
    }
    return result;
  }

  // A null type stops all jobs. The job store is cleared completely either way, even when only one
  // type was stopped.
  @DELETE
  @Path("/jobs")
  @Stateful(collectAll = true)
  @Timed
  public void stopAllJobs(@QueryParam("type") String type) throws RESTError {
    log.warn("Stopping all Spark jobs of type: "+(type != null ? type : "*"));
    // Stopping happens first; if it throws, the job store is not cleared.
    sparkJobManager.stopAllJobs(type);
    jobStoreHelper.deleteAllJobs();
  }

  // Returns the manager's status for the id as is, which may be null.
  @GET
  @Path("/jobs/{id}")
  @Stateful(param = "id")
  @Timed
  public SparkJobStatus getJobStatus(@PathParam("id") String id) throws RESTError {
    return sparkJobManager.getSparkJobStatus(id);
  }

  // Returns one top-level field of a job's result, such as the value under "key" from the result's
  // JSON form. A missing job, a missing key, or a conversion failure all give 204 No Content.
  @GET
  @Path("/jobs/{id}/{key}")
  @Timed
  public Response getDataFromStatus(@PathParam("id") String id, @PathParam("key") String key) throws RESTError {

    SparkJobStatus jobStatus = getJobStatus(id);

    if (jobStatus != null) {
      SparkJobResult result = jobStatus.getResult();
      try {
        // Converts the result to a JSON tree and reads it back as a Map, so any top-level JSON
        // property can be looked up by name.
        Map<String,Object> mapVersion = mapper.readValue(
            mapper.treeAsTokens(mapper.valueToTree(result)),
            new TypeReference<Map<String, Object>>(){});

        // Only a key present in the map returns 200; a key mapped to a JSON null still counts as
        // present.
        if (mapVersion != null && mapVersion.containsKey(key)) {
          return Response.ok(mapVersion.get(key)).build();
        }
      } catch (IOException e) {
        log.error("Error turning SparkJobResult for "+id+" ("+key+") into a map: ", e);
      }
    }

    // Reached when the status is null, the key is missing, or conversion failed.
    return Response.noContent().build();
  }

  @DELETE
  @Path("/jobs/{id}")
  @Stateful(param = "id")
  @Timed
  public void stopJob(@PathParam("id") String id) throws RESTError {
    sparkJobManager.stopJob(id);
  }

  // Starts a job from an inline configuration that is not stored. It assigns an id if one is
  // missing, validates, and then uses the same start path as named jobs.
  @Deprecated
  @POST
  @Path("/jobs")
  public SparkJobStatus startUndefinedJob(@QueryParam("sync") Boolean sync,
      SparkJobConfig config,
      @Context UriInfo uriInfo) throws RESTError {
    log.warn("Undefined Spark jobs are deprecated and will be removed in Fusion 4.0! Please use the /spark/configurations endpoint to define a named Spark job.");

    // A missing sync parameter means asynchronous submission.
    if (sync == null) {
      sync = Boolean.FALSE;
    }

    String id = config.getId();

    try {
      // A generated id looks like "job_" plus a short random id. newId rebuilds the config through
      // the mapper so the copy carries the new id.
      if (id == null) {
        id = "job_" + UUIDUtils.shortRandomId();
        config = SparkJobConfig.newId(mapper, config, id);
      }

      validateConfig(config);
    } catch (IOException e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR,
          SparkErrors.JobConfigurationError,
          "unable to set uuid in config " + config);
    } catch (ComponentError e) {
      // A validation failure is rethrown with the ComponentError's own status and code.
      throw new RESTError(e);
    }

    return startJobInternal(id, config, sync, uriInfo);
  }

  // Takes the raw request body as script source and runs it as a script job with a generated
  // "scripted_" id. All query parameters are passed as the script's Spark config.
  @POST
  @Path("/script")
  @Consumes("*/*")
  public SparkJobStatus startUndefinedScriptedJob(@QueryParam("sync") Boolean sync,
      @QueryParam("rows") Integer rowLimit,
      @HeaderParam(HttpHeaders.CONTENT_TYPE) @DefaultValue(MediaType.APPLICATION_OCTET_STREAM) String contentType,
      byte[] content,
      @Context UriInfo uriInfo) throws RESTError {

    log.warn("Undefined Spark script jobs are deprecated and will be removed in Fusion 4.0! Please use the /spark/configurations endpoint to define a named Spark job.");
    // The body is always decoded as UTF-8, whatever the Content-Type header says.
    String script = new String(content, Charsets.UTF_8);
    // Every query parameter, including sync and rows, ends up in this config map.
    Map<String, String> cfg = getSparkConfig(uriInfo);
    int rows = (rowLimit != null) ? rowLimit : -1;

    // Script jobs are one of the basic types, so the license gate in startJobInternal lets them
    // through.
    ScriptJobConfig jobConfig =
        new ScriptJobConfig("scripted_" + UUIDUtils.shortRandomId(), script, cfg);
    return startJobInternal(jobConfig.getId(), jobConfig, sync, uriInfo);
  }

  // Flattens the query parameters to their first values. For ?a=1&a=2&b=3 the result is {a=1,
  // b=3}. A null UriInfo gives an empty map.
  private Map<String, String> getSparkConfig(UriInfo uriInfo) {
    if (uriInfo == null) {
      return Collections.emptyMap();
    }
    Map<String, String> res = new HashMap<>();
    MultivaluedMap<String, String> params = uriInfo.getQueryParameters();
    for (String k : params.keySet()) {
      res.put(k, params.getFirst(k));
    }

    return res;
  }

  // Starts a stored job configuration by id. MDC logging context is set for the duration, and
  // NOT_FOUND is returned when no config is stored under the id.
  @POST
  @Path("/jobs/{id}")
  @Stateful(param = "id")
  @Timed
  public SparkJobStatus startJob(@PathParam("id") String id,
      @QueryParam("sync") Boolean sync,
      @Context UriInfo uriInfo) throws RESTError {

    // Logging context is tagged with the job id and the API service before the lookup, so lookup
    // logs carry it as well.
    SparkUtil.fillMDCProperties(id, SparkUtil.DEFAULT_API_SERVICE_MDC_VALUE);
    MDC.put(SparkUtil.HOSTNAME_MDC_KEY, configurationComponent.getAppHostname());

    try {
      ItemReadStore.ItemAndVersion<SparkJobConfig> itemAndVersion = configStore.getItem(id);

      // Reads the store directly, not through crudHelper, so no read strategies run here.
      if (!itemAndVersion.isPresent()) {
        throw new RESTError(Response.Status.NOT_FOUND, SparkErrors.JobConfigurationError,
                "job configuration id " + id + " not found");
      }

      SparkJobConfig config = itemAndVersion.get();
      if (sync == null) {
        sync = Boolean.FALSE;
      }

      // startJobInternal replaces the MDC properties with run-level ones and removes them in its
      // own finally block.
      return startJobInternal(id, config, sync, uriInfo);
    } finally {
      // Runs on every exit path, including the NOT_FOUND throw, so logging context does not leak
      // to later work on the same thread.
      SparkUtil.removeMDCProperties();
    }
  }

  // Shared start path. It enforces the license gate, converts special config types into runnable
  // ones, prepares the job with the query parameters, assigns a 6-character run id, and then
  // either returns the manager's skip status or records and submits the job.
  private SparkJobStatus startJobInternal(String id, SparkJobConfig config, Boolean sync, UriInfo uriInfo) throws RESTError {
    SparkJobConfig currentConfig = config;

    // only run jobs if licensed for Fusion AI
    if (!isLicensed() && !BASIC_JOBS.contains(currentConfig.getType())) {

      // for SQL template jobs reading a signals collection, overwrite the signals feature of the primary collection
      if (currentConfig instanceof SQLTemplateJobConfig) {
        // Before the license rejection, a SQL-template job reading "<name>_signals" rewrites the
        // signals feature of "<name>" with its current enabled flag.
        SQLTemplateJobConfig stjc = (SQLTemplateJobConfig)currentConfig;
        if (stjc.inputCollection != null && stjc.inputCollection.endsWith("_signals")) {
          // Strips the suffix. For example, "orders_signals" yields the primary collection
          // "orders".
          String primaryCollection = stjc.inputCollection.substring(0, stjc.inputCollection.length() - "_signals".length());
          try {
            CollectionClientResource collectionClient = clientComponent.getResourceClient(CollectionClientResource.class).get();

            Feature feature = collectionClient.getFeature(primaryCollection, "signals");
            log.info("Updating the signals feature (enabled? "+feature.enabled+") for "+primaryCollection+
                    " because some Fusion AI features are no longer licensed.");
            // Writes back the feature's own enabled value, so the feature is re-saved without
            // changing that flag.
            collectionClient.overwriteFeature(primaryCollection, "signals", true, IfMatchHeader.DEFAULT, Collections.singletonMap("enabled", feature.enabled));
          } catch (Exception exc) {
            log.warn("Failed to update signals feature (caused by license change) for " + primaryCollection + " due to: " + exc);
          } catch (RESTError re) {
            log.warn("Failed to update signals feature (caused by license change) for " + primaryCollection + " due to: " + re);
          }
        }
      }

      // Reached for every unlicensed non-basic type, whether or not the feature update above
      // succeeded; failures there are only logged.
      throw new RESTError(Response.Status.FORBIDDEN, SparkErrors.JobNotLicensed,
              "Not licensed to run "+currentConfig.getType()+" jobs! Fusion AI license required.");
    }

    // SQL-template configs run as aggregator configs, so the converted config is the one prepared
    // and submitted.
    if (currentConfig instanceof SQLTemplateJobConfig) {
      currentConfig = ((SQLTemplateJobConfig)currentConfig).toAggregatorJobConfig();
      if (log.isDebugEnabled()) {
        try {
          log.info("Created AggregatorJobConfig from SQL template config: " + mapper.writeValueAsString(currentConfig));
        } catch (IOException e) {
          log.warn("Failed to serialize AggregatorJobConfig to JSON due to: "+e);
        }
      }
    } else if (currentConfig instanceof SparkSQLLoaderJobConfig) {
      // Bulk-loader configs are turned into script job configs by the builder registered as
      // "parallel-bulk-loader".
      SparkSQLLoaderJobConfig loaderConfig = (SparkSQLLoaderJobConfig)currentConfig;
      Map<String,SparkJobBuilder> builders = sparkJobManager.getSparkJobFactory().getRegisteredSparkJobTypes();
      // The cast assumes that registration holds a SparkSQLLoaderJobBuilder; a missing one fails
      // with IllegalStateException.
      SparkSQLLoaderJobBuilder jobBuilder = (SparkSQLLoaderJobBuilder)builders.get("parallel-bulk-loader");
      if (jobBuilder == null)
        throw new IllegalStateException("No job builder found for SparkSQLLoaderJobConfig! Known builders: "+builders.keySet());
      currentConfig = jobBuilder.toScriptJobConfig(loaderConfig);
      if (log.isDebugEnabled()) {
        try {
          log.info("Created ScriptJobConfig from SparkSQLLoaderJobConfig: " + mapper.writeValueAsString(currentConfig));
        } catch (IOException e) {
          log.warn("Failed to serialize ScriptJobConfig to JSON due to: "+e);
        }
      }
    }

    // Without UriInfo, as in some callers, prepareJob receives an empty parameter map.
    Map queryParams = uriInfo != null ?
        uriInfo.getQueryParameters() : Collections.EMPTY_MAP;

    SparkJobConfig preparedConfig;
    try {
      // Any failure during preparation becomes a 500 JobConfigurationError that wraps the original
      // exception.
      preparedConfig = sparkJobManager.prepareJob(id, currentConfig, queryParams);
    } catch (Exception exc) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, SparkErrors.JobConfigurationError, exc);
    }
    if (log.isDebugEnabled()) {
      log.debug("prepared job: " + preparedConfig);
    }

    // The run id is 6 alphanumeric characters. It is used both for the MDC context and for the
    // skip and submit calls.
    final String jobRunId = UUIDUtils.shortAlphanumeric(6);

    // fill in MDC properties for this job run
    SparkUtil.fillMDCProperties(jobRunId, currentConfig.getId(), currentConfig.getType(),
                                SparkUtil.DEFAULT_API_SERVICE_MDC_VALUE, configurationComponent.getAppHostname());
    try {
      // the job manager may decide to skip this run
      SparkJobStatus skippedJobStatus = sparkJobManager.isSkipped(id, jobRunId, preparedConfig);
      // A non-null skip status is returned directly, without adding the job to the job store or
      // submitting it.
      if (skippedJobStatus != null) {
        return skippedJobStatus;
      }

      // The id is recorded before submission, so it is in the store even if submission then fails.
      jobStoreHelper.addJob(id);
      log.debug("Submitting job "+id+" to sparkJobManager with sync? "+sync);
      // sync is passed through to the manager; the start endpoints default a null value to false
      // before reaching here.
      return sparkJobManager.submitJob(sparkClient, preparedConfig, jobRunId, id, sync);
    } finally {
      // Clears the run-level MDC set just above. After this, the caller's MDC has also been
      // removed, since both use removeMDCProperties.
      SparkUtil.removeMDCProperties();
    }
  }

  // Queries a collection for documents tagged with this job's aggr_id_s value. For job "a1" with
  // no filters and no query, the Solr request is q=*:* with fq=[aggr_id_s:a1].
  @GET
  @Path("/reports/{job}")
  @ApiOperation("Get job results of a specific type")
  public SearchAPI.SearchResponse getJobResults(
      @ApiParam("Spark Job Name")
      @PathParam("job") String job,
      @ApiParam("Fusion collection")
      @QueryParam("collection") String collection,
      @ApiParam("Query to use for Solr")
      @QueryParam("query") String query,
      @ApiParam("Filter results by adding filter queries")
      @QueryParam("filters") List<String> filterQueries) throws RESTError {

    // A missing query matches all documents, and the job filter then narrows them.
    if (query == null) {
      query = "*:*";
    }

    // The aggr_id_s filter for this job is always appended to the caller's filters.
    if (filterQueries.isEmpty()) {
      filterQueries = Lists.newArrayList();
    }
    // The job name is inserted as is, without escapeQueryChars.
    filterQueries.add("aggr_id_s:" + job);

    // When no collection is given, the job's stored configuration supplies the output collection;
    // an unknown job raises NOT_FOUND from getConfiguration.
    if (collection == null) {
      collection = SparkUtil.getOutputCollection(getConfiguration(job));

      if (collection == null) {
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR,
            Errors.General,
            "Specify output collection to use as query param");
      }
    }

    // q takes one value and fq takes the whole filter list, so each filter becomes a separate fq
    // parameter.
    MultivaluedMap<String, String> queryParams = new MultivaluedHashMap<>();
    queryParams.add("q", query);
    queryParams.put("fq", filterQueries);

    try {
      // A select request with the default authorization context; any failure becomes a 500 that
      // wraps the cause.
      return solrQueryHelper.query(queryParams, null, collection, "select", "GET", AuthorizationContext.DEFAULT);
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR,
          Errors.General, e);
    }
  }

  // Lists every stored configuration through crudHelper's default list builder, so its list
  // strategies apply to the store stream.
  @GET
  @Path("/configurations")
  public List<SparkJobConfig> listConfigurations() throws RESTError {
    // The supplier is invoked when apply() runs, not when the function is built.
    final ListFunction<SparkJobConfig> listFunction = crudHelper
        .newDefaultListBuilder(() -> configStore.getItems().stream())
        .build();

    try {
      return listFunction.apply()
          .collect(Collectors.toList());
    } catch (final ComponentError componentError) {
      throw componentError.toRESTError();
    }
  }

  // Creates a configuration through an update pipeline: the core step validates, rejects duplicate
  // ids, assigns an id when missing and stores the config. Link extraction and the default create
  // strategies are layered around it.
  @POST
  @Path("/configurations")
  public SparkJobConfig createConfiguration(SparkJobConfig config) throws RESTError {
    // Empty additional properties are removed before the config enters the pipeline.
    SparkJobConfig.pruneEmptyAdditionalProps(config);

    final UpdateBuilder<SparkJobConfig> builder
        = UpdateBuilder.newBuilder(entityAndVersion -> {
      SparkJobConfig configToCreate = entityAndVersion.get();
      try {
        // Schema validation failure rejects the create with the ComponentError's own status.
        validateConfig(configToCreate);
      } catch (ComponentError componentError) {
        log.error("Failed to validate Spark job config " + config + " due to: " + componentError, componentError);
        throw new RESTError(componentError);
      }

      // no need to reject job config if not licensed; just log an error for admins
      if (!isLicensed() && !BASIC_JOBS.contains(config.getType())) {
        log.error("Not licensed to create "+config.getType()+" jobs! Fusion AI license required. "+
                  "Job will not be runnable with the current license!");
      }

      String id = configToCreate.getId();
      if (id != null) {
        // An explicit id that already exists returns 400 rather than overwriting the stored
        // config.
        ItemReadStore.ItemAndVersion<SparkJobConfig> itemAndVersion = configStore.getItem(id);
        if (itemAndVersion.isPresent()) {
          throw new RESTError(Response.Status.BAD_REQUEST, SparkErrors.JobConfigurationError,
                              "Spark job "+id+" already exists!");
        }
      }

      if (id == null) {
        // A generated id combines the type and a short random id, for example "aggregation_" plus
        // the random part.
        id = configToCreate.getType() + "_" + UUIDUtils.shortRandomId();
        try {
          configToCreate = SparkJobConfig.newId(mapper, configToCreate, id);
        } catch (IOException e) {
          throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR,
              SparkErrors.JobConfigurationError,
              "No id provided and unable to set one", e);
        }
      }

      // putItem returns the stored version, which is returned together with the config.
      int version = configStore.putItem(id, configToCreate);

      return ItemReadStore.ItemAndVersion.of(configToCreate, version);
    });

    // Link extraction runs last; the default create strategies are then added by crudHelper.
    builder.addLast(new LinkExtractingUpdateStrategy(linkManager));
    crudHelper.addDefaultCreateStrategies(builder);

    final UpdateFunction<SparkJobConfig> updateFunction = builder.build();

    try {
      // -1 is the version passed for a config that has not been stored yet.
      ItemReadStore.ItemAndVersion<SparkJobConfig> result = updateFunction.apply(ItemReadStore.ItemAndVersion.of(config, -1));
      return result.get();
    } catch (final ComponentError componentError) {
      throw componentError.toRESTError();
    }
  }

  // Only the schema check against the config's stage schema; a failure is thrown as ComponentError
  // for callers to map.
  protected void validateConfig(SparkJobConfig jobConfig) throws ComponentError {
    schemaValidator.validateStageConfig(jobConfig);

  }

  // Reads through crudHelper's default read builder using the spark resource name for the id. An
  // absent item gives 404 JobConfigurationNotExist.
  @GET
  @Path("/configurations/{id}")
  public SparkJobConfig getConfiguration(@PathParam("id") String id) throws RESTError {
    final ReadFunction<SparkJobConfig> readFunction = crudHelper
        .<SparkJobConfig>newDefaultReadBuilder(resource -> configStore.getItem(resource.getId()))
        .build();

    try {
      // The lambda above looks up the store by the resource's id, so this is a store lookup with
      // read strategies applied.
      final ItemReadStore.ItemAndVersion<SparkJobConfig> itemAndVersion = readFunction.apply(FusionResource.spark(id));
      if (!itemAndVersion.isPresent()) {
        throw new RESTError(Response.Status.NOT_FOUND,
            SparkErrors.JobConfigurationNotExist,
            "Job configuration " + id + " not found.");
      }

      return itemAndVersion.get();
    } catch (ComponentError componentError) {
      throw componentError.toRESTError();
    }
  }

  // Replaces a stored configuration through crudHelper's update builder for the path id, with
  // in-context and link-extraction strategies added after the default ones.
  @PUT
  @Path("/configurations/{id}")
  public SparkJobConfig updateConfiguration(@PathParam("id") String id, SparkJobConfig config) throws RESTError {
    SparkJobConfig.pruneEmptyAdditionalProps(config);

    final UpdateBuilder<SparkJobConfig> builder
        = crudHelper
        .<SparkJobConfig>newDefaultUpdateBuilder(entityAndVersion -> {
          // Stores under the id carried by the entity, and returns it together with the new
          // version.
          int version = configStore.putItem(entityAndVersion.get().getId(), entityAndVersion.get());
          return ItemReadStore.ItemAndVersion.of(entityAndVersion.get(), version);
        }, id);

    // The query parameters are read through a supplier, so the values come from the request at the
    // time the strategy runs.
    builder.addLast(new InContextUpdateStrategy(() -> crudHelper.getUriInfo().getQueryParameters(), linkManager));
    builder.addLast(new LinkExtractingUpdateStrategy(linkManager));

    final UpdateFunction<SparkJobConfig> updateFunction = builder.build();

    try {
      // As on create, the incoming config enters with version -1.
      ItemReadStore.ItemAndVersion<SparkJobConfig> updatedConfig = updateFunction.apply(ItemReadStore.ItemAndVersion.of(config, -1));
      return updatedConfig.get();
    } catch (final ComponentError componentError) {
      throw componentError.toRESTError();
    }
  }

  // Deletes a stored config, resets its job schedule and removes its links. Schedule and link
  // failures are only logged, so the store delete still counts.
  @DELETE
  @Path("/configurations/{id}")
  public void deleteConfiguration(@PathParam("id") String id) throws RESTError {
    final DeleteFunction deleteFunction = crudHelper
        .newDefaultDeleteBuilder((sparkResource, version) -> {
          // The store delete comes first; the returned flag is what the delete function reports.
          boolean deleted = configStore.deleteItem(sparkResource.getId());

          try {
            // Retried through the client component using the resource's simple name; a final
            // failure is logged, not thrown.
            clientComponent.executeWithRetries(JobClientResource.class, client ->
                client.resetJobConfig(sparkResource.getSimpleName()));
          } catch (RESTError restError) {
            log.warn("Could not reset Spark job schedule after deleting '" + id + "'", restError);
          }

          try {
            // Any exception from unlinking is caught and logged, so it never undoes the delete.
            linkManager.unlink(sparkResource);
          } catch (Exception e) {
            log.warn("Could not clean up links for spark job '" + id + "'", e);
          }

          log.info("Deleted Spark job " + id);

          return deleted;
        })
            .addLast(new InContextDeleteStrategy(
                () -> crudHelper.getUriInfo().getQueryParameters(), linkManager))
            .build();

    try {
      // -1 is passed as the version for the delete.
      deleteFunction.apply(FusionResource.spark(id), -1);
    } catch (final ComponentError componentError) {
      throw componentError.toRESTError();
    }
  }

  // Deletes a job's output documents by query through an index pipeline. Pipeline and collection
  // come from the job's aggregation settings when available, falling back to "_system" and the
  // signal-aggregation collection for collectionId.
  @DELETE
  @Path("/jobs/{collection}/{id}/output")
  public void deleteJobOutput(@PathParam("collection") String collectionId,
      @PathParam("id") String id,
      @QueryParam("jobId") String jobId) throws RESTError {

    // need to lookup output pipeline and collection for delete
    String pipeline = null;
    String outputCollection = null;
    try {
      // Only a RESTError from the lookup is caught, for example when the job is not found, which
      // leaves both values null for the fallbacks below.
      AggregationType aggregationType = ((AggregatorJobConfig) getConfiguration(id)).getAggregationType();
      pipeline = aggregationType.outputPipeline;
      outputCollection = aggregationType.outputCollection;
    } catch (RESTError re) {
      log.warn("Could not find aggregation id=" + id + ", using default pipeline " + "_system");
    }

    // The fallbacks also apply when the aggregation settings exist but leave a field null.
    if (pipeline == null) pipeline = "_system";
    if (outputCollection == null) outputCollection = configurationComponent.getSolrSignalAggrCollection(collectionId);

    PipelineDocument d = null;
    if (jobId != null) {
      // Both values are escaped. For id "my-job" and jobId "x1", the query is
      // {!lucene}aggr_id_s:my\-job AND aggr_job_id_s:x1.
      String query = "{!lucene}aggr_id_s:" + escapeQueryChars(id) + " AND " + "aggr_job_id_s" + ":" + escapeQueryChars(jobId);
      d = PipelineDocument.newDeleteByQuery(query, true);
    } else {
      d = PipelineDocument.newDeleteByQuery("{!lucene}aggr_id_s:" + escapeQueryChars(id), true);
    }

    // The client may be absent, in which case a 500 error is returned without indexing anything.
    com.google.common.base.Optional<? extends IndexPipelineClientResource> pipelineClient =
            clientComponent.getResourceClient(IndexPipelineClientResource.class);
    if (pipelineClient.isPresent()) {
      try {
        pipelineClient.get().indexPipelineDocument(
                pipeline, outputCollection, false, false, null, false, false, null,
                null, null, null, Collections.singletonList(d), RequestParams.emptyParams());
      } catch (RESTError | IOException e) {
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, AggregatorErrors.SolrError, e);
      }
    } else {
      // Reached only when no index pipeline client resource is available.
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR,
              AggregatorErrors.Unknown,
              new IllegalStateException("Index pipelines client resource is not available"));
    }
  }

  // if licensed, leave the map untouched
  private Map<String,SparkJobBuilder> filterJobsByLicensedCapability(Map<String,SparkJobBuilder> registeredJobTypes) {
    // Licensed callers get the same map back. Unlicensed callers get a new map holding only the
    // basic types that have a builder.
    if (isLicensed())
      return registeredJobTypes;

    // allow only certain types of basic jobs
    Map<String,SparkJobBuilder> licensedJobs = new HashMap<>();
    // Each basic type is looked up individually, so types with no registered builder are left out.
    for (String jobType : BASIC_JOBS) {
      // not every job type will have a builder every time
      SparkJobBuilder jb = registeredJobTypes.get(jobType);
      if (jb != null)
        licensedJobs.put(jobType, jb);
    }

    return licensedJobs;
  }

  // One capability check that gates job types, experimental schema branches and the signals
  // rewrite at start.
  private final boolean isLicensed() {
    return licenseManager.isCapable("fusion.ai");
  }

  // Backslash-escapes every query syntax character and all whitespace. For example, "a b:c"
  // becomes "a\ b\:c". A null value throws NullPointerException at value.length().
  private static String escapeQueryChars(String value) {
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // A character in the special set or any whitespace character gets a backslash prefix; every
      // other character is copied as is.
      if ("\\+-!():^[]\"{}~*?|&;/".indexOf(c) >= 0 || Character.isWhitespace(c)) {
        sb.append('\\');
      }
      sb.append(c);
    }
    return sb.toString();
  }
}
