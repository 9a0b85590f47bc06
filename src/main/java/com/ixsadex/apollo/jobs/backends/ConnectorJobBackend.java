/*
 * Runs connector-backed jobs by first asking ConnectorVersion which API generation a job id
 * belongs to, then sending start, abort and status to either the V3 client or the V4 client. V3
 * results arrive as connector JobStatus models and are converted by mapStatus plus extras; V4
 * results arrive as raw Responses that are read into maps and converted by V4JobStatusHelpers.
 * When the connector has no live status (V3 not found, a V3 status whose source is system history,
 * or a V4 IDLE state), the latest run recorded by JobHistoryManager is reported instead. Listings
 * concatenate V3 results before V4 results. Only start applies the license check.
 */
package com.ixsadex.apollo.jobs.backends;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.client.resources.ConnectorsClientResourceV3;
import com.ixsadex.apollo.client.resources.ConnectorsClientResourceV4;
import com.ixsadex.apollo.common.ConnectorVersion;
import com.ixsadex.apollo.common.client.FusionResourceClientV3;
import com.ixsadex.apollo.common.client.FusionResourceClientV4;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.jobs.JobBackend;
import com.ixsadex.apollo.jobs.JobBackendException;
import com.ixsadex.apollo.jobs.JobHistoryManager;
import com.ixsadex.apollo.jobs.JobRun;
import com.ixsadex.apollo.jobs.JobState;
import com.ixsadex.apollo.jobs.JobStatus;
import com.ixsadex.apollo.jobs.backends.connector.ConnectorsLicenseValidator;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.V4JobStatusHelpers;
import com.ixsadex.connectors.utils.JobStatusHelpers;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.ixsadex.apollo.names.FusionResource.datasource;

public class ConnectorJobBackend implements JobBackend {

  private static final Logger logger = LoggerFactory.getLogger(ConnectorJobBackend.class);
  /**
   * Written into the "source" extra of every status rebuilt from job history, so callers can tell
   * it apart from a live connector status.
   */
  public static final String SYSTEM_JOB_HISTORY = "system_job_history";

  private final FusionResourceClientV3 v3Client;
  private final FusionResourceClientV4 v4Client;
  /**
   * Built once in the constructor; a job id passes if the caller may invoke either the V3 startJob
   * operation or the V4 transitionJobState operation for that id.
   */
  private final Function<String, Boolean> authCheck;
  private final ConnectorsLicenseValidator licenseValidator;
  private final JobHistoryManager historyManager;

  /**
   * The authorization context comes per instance through an assisted-inject factory, while the
   * clients, validator and history manager are injected normally.
   */
  @Inject
  public ConnectorJobBackend(@Assisted AuthorizationContext authorizationContext,
                             ConnectorsLicenseValidator licenseValidator,
                             FusionResourceClientV3 v3Client,
                             FusionResourceClientV4 v4Client,
                             JobHistoryManager historyManager) {
    this.v3Client = v3Client;
    this.v4Client = v4Client;
    authCheck = (String jobId) ->
            authorizationContext.isAuthorized(ConnectorsClientResourceV3.class, "startJob", jobId) ||
                    authorizationContext.isAuthorized(ConnectorsClientResourceV4.class, "transitionJobState", jobId);
    this.licenseValidator = licenseValidator;
    this.historyManager = historyManager;
  }

  @Override
  public boolean isAuthorized(String jobId) {
    return authCheck.apply(jobId);
  }

  /**
   * Throws JobLicenseException with the validator's message when the connector is not licensed;
   * for any other version the check is skipped, and start then reaches its not-found branch.
   */
  private void doLicenseCheck(String jobId, ConnectorVersion.ConnectorVersionWrapper wrapper) throws JobBackendException {
    // only apply the license check if the connector version is V3 or V4
    if (wrapper.getVersion().equals(ConnectorVersion.V3) || wrapper.getVersion().equals(ConnectorVersion.V4)) {
      ConnectorsLicenseValidator.ValidationResult result = licenseValidator.isLicensed(wrapper.getConnector());
      if (!result.isValid()) {
        throw new JobBackendException.JobLicenseException(jobId, result.getMessage());
      }
    }
  }

  private ConnectorVersion.ConnectorVersionWrapper getConnectorVersion(String jobId) throws JobBackendException {
    try {
      // Any RESTError from the lookup is wrapped, so every public operation sees only
      // JobBackendException from this step.
      return ConnectorVersion.getVersion(v3Client, v4Client, new MultivaluedHashMap<>(), jobId, true);
    } catch(RESTError restError) {
      throw new JobBackendException("Problem while determining connector version", restError);
    }
  }

  /**
   * Version lookup and license check both happen before any request is sent, so an unlicensed
   * connector is never started; a version other than V3 or V4 is reported as not found.
   */
  @Override
  public JobStatus start(String jobId, int waitMs) throws JobBackendException {

    ConnectorVersion.ConnectorVersionWrapper wrapper = getConnectorVersion(jobId);
    doLicenseCheck(jobId, wrapper);

    switch (wrapper.getVersion()) {
      case V3:
        return startV3(jobId, waitMs);
      case V4:
        return startV4(jobId, waitMs);
      default:
        throw new JobBackendException(String.format("Job with id [%s] was not found.", jobId));
    }

  }

  /**
   * Sends a START transition as a JSON body built from the enum constant's string form, with
   * waitMs passed through. The catch on Throwable also catches the not-found exception thrown for
   * an absent response, so that case reaches callers wrapped as "Problem while getting JobStatus".
   */
  private JobStatus startV4(String jobId, int waitMs) throws JobBackendException {
    try {
      Optional<Response> jobStatusResponse = v4Client.get(resource -> resource.transitionJobState(jobId, false, waitMs,
              "{\"state\": \"" + ConnectorsClientResourceV4.JobStateChangeAction.START + "\"}"));

      if (!jobStatusResponse.isPresent()) {
        throw new JobBackendException(String.format("Job with id [%s] was not found.", jobId));
      }

      logger.info(String.format("Starting job '%s' with '%s'", jobId, jobStatusResponse.get()));
      return V4JobStatusHelpers.toFusionJobStatus(v4StatusToMap(jobStatusResponse.get()));
    } catch (Throwable t) {
      throw new JobBackendException("Problem while getting JobStatus", t);
    }
  }

  /**
   * A RESTError goes through mapWeird500Error so missing jobs surface as JobNotFoundException. If
   * the returned state is already RUNNING it returns at once; otherwise it polls status(jobId)
   * through JobHelper.waitForState for up to waitMs until the state is RUNNING or terminal.
   */
  private JobStatus startV3(String jobId, int waitMs) throws JobBackendException {
    final com.ixsadex.connectors.models.JobStatus connectorJobStatus;
    try {
      connectorJobStatus = v3Client.getUnchecked(resource -> resource.startJob(jobId));
    } catch(RESTError restError) {
      throw mapWeird500Error(restError, jobId, e -> new JobBackendException("Could not start job " + jobId, e, jobId));
    }

    final JobStatus status = mapStatus(connectorJobStatus);
    if (status.getState().equals(JobState.RUNNING)) {
      return status;
    }

    // Wait for job to be running, or in a terminal state.
    return JobHelper.waitForState(() -> status(jobId), waitMs, jobState -> jobState.equals(JobState.RUNNING) || jobState.isTerminal());

  }

  /**
   * Unlike start, no license check is made before dispatching.
   */
  @Override
  public JobStatus abort(String jobId, int waitMs) throws JobBackendException {

    ConnectorVersion.ConnectorVersionWrapper wrapper = getConnectorVersion(jobId);

    switch (wrapper.getVersion()) {
      case V3:
        return abortV3(jobId, waitMs);
      case V4:
        return abortV4(jobId, waitMs);
      default:
        throw new JobBackendException(String.format("Job with id [%s] was not found.", jobId));
    }

  }

  /**
   * stopJob returns a boolean: true yields a locally built ABORTED status with a null run id,
   * false throws. A 500 whose message contains "timed out" becomes JobTimeoutException; every
   * other RESTError is classified by mapWeird500Error.
   */
  private JobStatus abortV3(String jobId, int waitMs) throws JobBackendException {
    try {
      if (v3Client.getUnchecked(resource -> resource.stopJob(jobId, false, waitMs))) {
        return new JobStatus(datasource(jobId), null, JobState.ABORTED);
      } else {
        throw new JobBackendException("Could not abort connector job", jobId);
      }
    } catch (RESTError restError) {
      if (restError.getHttpStatus() == Response.Status.INTERNAL_SERVER_ERROR.getStatusCode() &&
              restError.getMessage().contains("timed out")) {
        throw new JobBackendException.JobTimeoutException("Timed out waiting for connector job to abort", jobId);
      }
      throw mapWeird500Error(restError, jobId, e -> new JobBackendException("Could not abort connector job", e, jobId));
    }
  }

  /**
   * Sends a STOP transition with waitMs and converts the returned map. Only RESTError is caught,
   * so the exception for an absent response propagates unchanged.
   */
  private JobStatus abortV4(String jobId, int waitMs) throws JobBackendException {
    try {
      Optional<Response> response = v4Client.get(resource -> resource.transitionJobState(jobId, true, waitMs,
              "{\"state\": \"" + ConnectorsClientResourceV4.JobStateChangeAction.STOP + "\"}"));

      if (!response.isPresent()) {
        throw new JobBackendException("Problem while aborting job (response was null)");
      }

      return V4JobStatusHelpers.toFusionJobStatus(v4StatusToMap(response.get()));
    } catch (RESTError restError) {
      throw new JobBackendException("Problem while aborting job", restError);
    }
  }

  /**
   * For V3, a not-found from getV3Status falls back to job history, so a datasource with no live
   * job still gets a status (READY if no run is recorded). V4 has no not-found fallback here; its
   * history fallback happens only for the IDLE state in getV4Status(Map).
   */
  @Override
  public JobStatus status(String jobId) throws JobBackendException {

    switch (getConnectorVersion(jobId).getVersion()) {
      case V3:
        try {
          return getV3Status(jobId);
        } catch (JobBackendException.JobNotFoundException ex) {
          return getLastJobStatusFromJobHistory(jobId);
        }
      case V4:
        return getV4Status(jobId);
      default:
        throw new JobBackendException.JobNotFoundException(jobId);
    }

  }

  private JobStatus getV4Status(String jobId) throws JobBackendException {
    try {
      Optional<Response> jobStatusResponse = v4Client.get(resource -> resource.getJobStatus(jobId));
      if (!jobStatusResponse.isPresent()) {
        throw new JobBackendException.JobNotFoundException(jobId);
      }
      return getV4Status(v4StatusToMap(jobStatusResponse.get()));
    } catch (RESTError restError) {
      throw new JobBackendException("Problem while getting JobStatus", restError);
    }
  }

  /**
   * Reads "state" and "configId" from the V4 map. For example {state: IDLE, configId: "web"}
   * yields the last recorded run of datasource "web", or READY if none exists; any other state is
   * converted directly.
   */
  private JobStatus getV4Status(Map<String, Object> mapStatus) {
    if (mapStatus.get("state").equals("IDLE")) {
      // If the state of job is IDLE, then get status from job history
      return getLastJobStatusFromJobHistory((String) mapStatus.get("configId"));
    }
    else {
      return V4JobStatusHelpers.toFusionJobStatus(mapStatus);
    }
  }

  /**
   * An absent status becomes JobNotFoundException, which status() turns into a history lookup;
   * only RESTError is wrapped as a generic failure.
   */
  private JobStatus getV3Status(String jobId) throws JobBackendException {
    try {
      Optional<com.ixsadex.connectors.models.JobStatus> jobStatus = v3Client.get(resource -> resource.getJobStatus(jobId));
      if (!jobStatus.isPresent()) {
        throw new JobBackendException.JobNotFoundException(jobId);
      }
      return v3ConnectorStatusToJobStatus(jobStatus.get());
    } catch (RESTError restError) {
      throw new JobBackendException("Problem getting Job status", restError);
    }
  }

  /**
   * A RESTError from either listing throws, so no partial list is returned.
   */
  @Override
  public Stream<FusionResource> listJobs() throws JobBackendException {

    Stream<FusionResource> v3Jobs = this.v3JobList();
    Stream<FusionResource> v4Jobs = v4JobList();

    return Stream.concat(v3Jobs, v4Jobs);
  }

  private Stream<FusionResource> v3JobList() throws JobBackendException {
    final List<DataSource> dataSourceList;
    try {
      dataSourceList = v3Client.getUnchecked(resource -> resource.getDataSources(null));
    } catch (RESTError restError) {
      throw new JobBackendException("Could not list available jobs", restError);
    }
    return dataSourceList.stream().map(ds -> datasource(ds.getId()));

  }

  /**
   * An absent response counts as no V4 jobs; each entry's configId becomes the datasource
   * resource.
   */
  private Stream<FusionResource> v4JobList() throws JobBackendException {
    try {
      Optional<Response> response = v4Client.get(resource -> resource.listJobs(null));
      if (!response.isPresent()) {
        return Stream.empty();
      }
      List<Map<String, Object>> statuses = v4JobStatusesToListOfMaps(response.get());
      return statuses.stream().map(status -> datasource((String) status.get("configId")));
    } catch (RESTError restError) {
      throw new JobBackendException("Problem while getting job list", restError);
    }
  }

  /**
   * The anonymous GenericType subclass keeps the generic element type available to the JAX-RS
   * entity reader.
   */
  private List<Map<String, Object>> v4JobStatusesToListOfMaps(Response jobStatusResponse) {
    return jobStatusResponse.readEntity(new GenericType<List<Map<String, Object>>>() {
    });
  }

  private Map<String, Object> v4StatusToMap(Response jobStatusResponse) {
    return jobStatusResponse.readEntity(new GenericType<Map<String, Object>>() {
    });
  }

  /**
   * Unlike listJobs, a V3 failure here is logged and yields an empty V3 part, while a V4 failure
   * still throws.
   */
  @Override
  public Stream<JobStatus> listJobStatuses() throws JobBackendException {

    Stream<JobStatus> v3Statues = v3Statuses();
    Stream<JobStatus> v4Statues = v4Statuses();

    return Stream.concat(v3Statues, v4Statues);
  }

  private Stream<JobStatus> v4Statuses() throws JobBackendException {
    try {
      Optional<Response> response = v4Client.get(resource -> resource.listJobs(null));
      if (!response.isPresent()) {
        return Stream.empty();
      }
      List<Map<String, Object>> statuses = v4JobStatusesToListOfMaps(response.get());
      // The method reference resolves to the Map overload, so IDLE entries are replaced by their
      // history status.
      return statuses.stream().map(this::getV4Status);
    } catch (Throwable t) {
      throw new JobBackendException("Problem getting job status list", t);
    }
  }

  private Stream<JobStatus> v3Statuses() throws JobBackendException {
    // This makes two calls. Get the sources first, then the list of job statuses, if any.
    final List<DataSource> dataSourceList;
    try {
      dataSourceList = v3Client.getUnchecked(resource -> resource.getDataSources(null));
    } catch (RESTError restError) {
      // Full exception detail is logged only at debug level; otherwise a one-line warning is
      // written.
      if (logger.isDebugEnabled()) {
        logger.debug("Could not list available jobs", restError);
      } else {
        logger.warn("Could not list available jobs");
      }
      return Stream.empty();
    }
    // Statuses are keyed by their job resource id, which mapStatus takes from dataSourceId, so the
    // keys match the DataSource ids looked up below. Datasources with no live status get their
    // history status, and computeIfAbsent also stores it in the map.
    final List<com.ixsadex.connectors.models.JobStatus> connectorJobStatuses;
    try {
      connectorJobStatuses = v3Client.getUnchecked(resource -> resource.listJobs(null));
    } catch (RESTError restError) {
      if (logger.isDebugEnabled()) {
        logger.debug("Could not list available jobs", restError);
      } else {
        logger.warn("Could not list available jobs");
      }
      return Stream.empty();
    }
    // On duplicate keys the merge function prefers the newest of the two entries, and logs the pair
    // so we can see which datasourceId is causing problems.
    Map<String, JobStatus> knownStatuses =
            connectorJobStatuses
                    .stream()
                    .map(this::v3ConnectorStatusToJobStatus)
                    .collect(Collectors.toMap(status -> status.getJobResource().getId(), Function.identity(),
                            (status1, status2) -> {
                              // Return whichever is the most recent status
                              long time1 = status1.getTime();
                              long time2 = status2.getTime();
                              logger.debug(String.format("Duplicate key found ['%s'] - ['%s']", status1, status2));
                              // For example, with times 100 and 200 the second status is kept;
                              // with equal times the second one also wins.
                              if (time1 > time2) {
                                return status1;
                              } else {
                                return status2;
                              }
                            }));
    // For each DataSource, look up the job, otherwise report back the last job status
    // that we know for this datasource from the job history.
    return dataSourceList.stream()
            .map(DataSource::getId)
            .map(id -> knownStatuses.computeIfAbsent(id, key -> getLastJobStatusFromJobHistory(id)));
  }

  /**
   * A status whose source is "system_history" is replaced by the latest history run. Otherwise
   * datasourceId and startTime are always added, message and exception only when non-null, and
   * endTime only when non-zero. Each counter is added under "counter.<name>" with its current
   * value, so counter docs=42 becomes extra "counter.docs" = 42.
   */
  private JobStatus v3ConnectorStatusToJobStatus(com.ixsadex.connectors.models.JobStatus connectorJobStatus) {
    if (connectorJobStatus.getSource() != null &&
            connectorJobStatus.getSource().equals("system_history")) {
      // The status comes from the system history, so report back the job history contents instead.
      return getLastJobStatusFromJobHistory(connectorJobStatus.getDataSourceId());
    } else {
      JobStatus status = mapStatus(connectorJobStatus);
      status.addExtra("datasourceId", connectorJobStatus.getDataSourceId());
      if (connectorJobStatus.getMessage() != null) {
        status.addExtra("message", connectorJobStatus.getMessage());
      }
      status.addExtra("startTime", connectorJobStatus.getStartTime());
      if (connectorJobStatus.getEndTime() != 0) {
        status.addExtra("endTime", connectorJobStatus.getEndTime());
      }

      Map<String, AtomicLong> counters = connectorJobStatus.getCounters();
      if (counters != null && !counters.isEmpty()) {
        for (String key : counters.keySet()) {
          status.addExtra("counter." + key, counters.get(key).get());
        }
      }
      if (connectorJobStatus.getException() != null) {
        status.addExtra("exception", connectorJobStatus.getException());
      }
      return status;
    }
  }

  /**
   * A 404, or a 500 whose message contains "not found" or "not present", becomes
   * JobNotFoundException; anything else is built by the caller's errorMapper.
   */
  private JobBackendException mapWeird500Error(RESTError restError, String jobId, Function<RESTError, JobBackendException> errorMapper) {
    // V3 API returns Job not found errors as 500's
    if (restError.getHttpStatus() == 404 ||
            (restError.getHttpStatus() == Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()
                    && (restError.getMessage().contains("not found") || restError.getMessage().contains("not present")))) {
      return new JobBackendException.JobNotFoundException(jobId);
    } else {
      return errorMapper.apply(restError);
    }
  }

  /**
   * Carries only the resource, run id, start time and the state mapped by JobStatusHelpers, with
   * no extras.
   */
  public static JobStatus mapStatus(com.ixsadex.connectors.models.JobStatus connectorJobStatus) {

    JobState mappedState = JobStatusHelpers.mapV3ConnectorStateToFusionJobState(connectorJobStatus.getState());

    return new JobStatus(datasource(connectorJobStatus.getDataSourceId()), connectorJobStatus.getId(),
            connectorJobStatus.getStartTime(), mappedState);
  }

  /**
   * With no recorded run it returns READY with a null run id. Otherwise it copies run id, start
   * time, last state, error and extras from the run. A run with no end date uses the current time
   * as its end.
   */
  public JobStatus getLastJobStatusFromJobHistory(String datasourceId) {
    JobRun run = getLastJobStatusJobHistory(datasourceId);
    if (run == null) {
      return new JobStatus(datasource(datasourceId), null, JobState.READY);
    } else {
      JobStatus jobStatus = new JobStatus(datasource(datasourceId), run.getRunId(), run.getStartDate().getTime(), run.getLastState(),
              run.getEndDate().map(startTime -> startTime.getTime()).orElse(System.currentTimeMillis()), run.getError().orElse(null), run.getExtra());
      jobStatus.addExtra("source", SYSTEM_JOB_HISTORY);
      return jobStatus;
    }
  }

  /**
   * Returns null rather than an Optional so the caller can branch directly on a missing run.
   */
  private JobRun getLastJobStatusJobHistory(String jobId) {
    FusionResource resource = datasource(jobId);
    Optional<JobRun> jobRun = this.historyManager.getLatestJobRun(resource);

    if (jobRun.isPresent()) {
      return jobRun.get();
    }

    return null;
  }
}
