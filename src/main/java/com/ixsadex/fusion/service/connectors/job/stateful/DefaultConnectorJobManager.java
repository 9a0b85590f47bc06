/*
 * Coordinates starting, stopping and querying connector jobs. A ConnectorJobRegistry supplies
 * local job status and finds the owner of a job, and a ConnectorConfigService lists the
 * configurations. Start and stop for a given job id run under a lock keyed on that id, so they are
 * serialized per job while different ids proceed in parallel. Status is read from the registry
 * when present and otherwise from the job's owner, and both start and stop decide what to do from
 * that current state.
 */
package com.ixsadex.fusion.service.connectors.job.stateful;

import com.google.common.base.Strings;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.ext.job.ConnectorJobStatus;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;
import com.ixsadex.fusion.proto.connectors.service.api.JobsApiProtos;
import com.ixsadex.fusion.service.connectors.api.config.ConnectorConfigService;
import com.ixsadex.fusion.service.connectors.api.exceptions.ServiceException;
import com.ixsadex.fusion.service.connectors.job.helpers.JobStatusHelpers;

import de.jkeylockmanager.manager.KeyLockManager;
import de.jkeylockmanager.manager.KeyLockManagers;

import java.util.Optional;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultConnectorJobManager implements ConnectorJobManager {

  private static final Logger logger = LoggerFactory.getLogger(DefaultConnectorJobManager.class);
  private final ConnectorJobRegistry jobRegistry;
  private final ConnectorConfigService configurationService;
  /**
   * Per-key lock manager used by start and stop; status, listJobs and stopAllJobs do not take it.
   */
  private final KeyLockManager jobsLockManager;

  @Inject
  public DefaultConnectorJobManager(ConnectorConfigService configurationService, ConnectorJobRegistry jobRegistry) {
    this.configurationService = configurationService;
    this.jobRegistry = jobRegistry;
    jobsLockManager = KeyLockManagers.newLock();
  }

  @Override
  public CommonProtos.JobStatus.Builder start(final String id, final ConnectorConfig<?> connectorConfig) {
    // The id is checked before locking because it is the lock key.
    if (Strings.isNullOrEmpty(id)) {
      throw ServiceException.invalidArgument("Can not start job with empty id");
    }

    return jobsLockManager.executeLocked(
        id,
        () -> {
          logger.debug("Starting the connector job '{}' now ...", id);

          // The current status is read inside the lock, so a concurrent stop on the same id cannot
          // change it before the decision below.
          CommonProtos.JobStatus.Builder status = status(id, connectorConfig);
          ConnectorJobStatus.State state = state(status);

          // IDLE starts a new job, RUNNING returns the current status without starting again, any
          // other non-terminal state is rejected as a failed precondition, and a terminal state
          // starts the job again.
          if (state.equals(ConnectorJobStatus.State.IDLE)) {
            logger.info(String.format("Starting a new job '%s'", id));
          } else if (state.equals(ConnectorJobStatus.State.RUNNING)) {
            logger.warn("Job {} is already running, ignoring request to start it.", id);
            return status;
          } else if (!state.isTerminal()) {
            throw ServiceException.failedPrecondition(
                String.format(
                    "Attempt to start the job that is in %s state, rejected.", state));
          } else {
            logger.info("Starting job {} (previous state was {})", id, state);
          }

          ConnectorJobStatus startStatus = jobRegistry.registerAndStartJob(id, connectorConfig);
          // Copies the registry's start status through its builder and converts it to the proto
          // form returned to the caller.
          return JobStatusHelpers.createJobStatusFromJob(ConnectorJobStatus.Builder.newBuilder(startStatus).build());
        });
  }

  @Override
  public CommonProtos.JobStatus.Builder stop(
      final String id, final ConnectorConfig<?> connectorConfig, JobsApiProtos.StopJobReq stopReq) {
    if (Strings.isNullOrEmpty(id)) {
      throw ServiceException.invalidArgument("Can not stop job with empty id");
    }

    return jobsLockManager.executeLocked(
        id,
        () -> {
          ConnectorJobRegistry.JobOwner owner = jobRegistry.resolveJobOwner(id, connectorConfig);
          logger.debug("Stopping the connector job '{}' now ...", id);

          // Stop is requested from the owner only when the job is not already in a terminal state;
          // otherwise the current status is returned unchanged.
          CommonProtos.JobStatus.Builder status = owner.status();
          ConnectorJobStatus.State state = state(status);

          if (state.isTerminal()) {
            logger.info(String.format("job '%s' in terminal state '%s", id, state));
          } else {
            status = owner.stop(stopReq);
          }
          logger.info(String.format("Stopping job '%s' with status '%s'", id, status.getState()));
          return status;
        });
  }

  @Override
  public CommonProtos.JobStatus.Builder status(String id, ConnectorConfig<?> connectorConfig) {
    // Status known to the local registry is used first; only when it is absent is the owner
    // resolved and asked.
    Optional<ConnectorJobStatus> connectorJobStatus = jobRegistry.getJobStatus(id);

    CommonProtos.JobStatus.Builder statusBuilder;
    if (connectorJobStatus.isPresent()) {
      statusBuilder = JobStatusHelpers.createJobStatusFromJob(connectorJobStatus.get());
    } else {
      ConnectorJobRegistry.JobOwner owner = jobRegistry.resolveJobOwner(id, connectorConfig);
      statusBuilder = owner.status();
    }

    logger.debug("Job '{}' status '{}'", id, statusBuilder.getState());
    return statusBuilder;
  }

  @Override
  public Stream<CommonProtos.JobStatus.Builder> listJobs(JobsApiProtos.ListJobsReq request) {
    final String pluginType = request.getType();
    final String type = Strings.isNullOrEmpty(pluginType) ? "all types" : "type" + pluginType;
    logger.debug(String.format("List jobs of %s", type));
    // The stream is lazy, so each configuration's status is fetched only as the caller consumes
    // it.
    return configurationService
        .getConfigs(config ->
            Strings.isNullOrEmpty(pluginType) || config.type().equals(pluginType))
        .map(config -> status(config.id(), config));
  }

  @Override
  public Stream<CommonProtos.JobStatus.Builder> stopAllJobs(JobsApiProtos.FinishJobsReq request) {
    final String pluginType = request.getType();
    final String collection = request.getCollection();

    // A wait time of 0 or less falls back to 60 * 1000 = 60000; the same wait and force-abort
    // settings go into one StopJobReq shared by every matched job.
    long waitTime = (request.getWaitTime() > 0) ? request.getWaitTime() : 60 * 1000L;
    boolean forceAbort = request.getForceAbort();

    JobsApiProtos.StopJobReq stopJobReq = JobsApiProtos.StopJobReq.newBuilder()
        .setWaitTime(waitTime)
        .setForceAbort(forceAbort)
        .build();

    // Configurations are matched by type and collection, with an empty filter matching all. Unlike
    // stop, each owner is stopped without the per-id lock or the terminal-state check, and only as
    // the returned stream is consumed.
    return configurationService
        .getConfigs(config ->
            (Strings.isNullOrEmpty(pluginType) || config.type().equals(pluginType))
                && (Strings.isNullOrEmpty(collection) || config.collectionId().equals(collection)))
        .map(config -> jobRegistry.resolveJobOwner(config.id(), config))
        .map(owner -> owner.stop(stopJobReq));
  }

  /**
   * Converts the proto state to the connector state by enum name; valueOf throws
   * IllegalArgumentException if no constant of that name exists.
   */
  private static ConnectorJobStatus.State state(CommonProtos.JobStatus.Builder status) {
    CommonProtos.JobState state = status.getState();
    return ConnectorJobStatus.State.valueOf(state.name());
  }

}
