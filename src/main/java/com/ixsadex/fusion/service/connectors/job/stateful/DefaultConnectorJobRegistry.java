/*
 * Runs connector jobs on this node and finds or controls jobs owned by other nodes.
 * registerAndStartJob builds a job, records it in currentJobs and in the stateful store under this
 * node's address, then hands it to the executor, where handleNewlyStartedJob waits for it to end.
 * When it ends, the job moves to finishedJobs and its store entry is deleted. resolveJobOwner
 * returns a JobOwner tied either to the local instance or to the address in the store, and its
 * stop and status calls act on the local job or forward the request over gRPC to the owning node.
 * The per-id lock keeps the end-of-job cleanup and owner resolution from interleaving.
 */
package com.ixsadex.fusion.service.connectors.job.stateful;

import com.google.common.collect.Maps;
import com.ixsadex.apollo.service.stateful.StatefulJobStore;
import com.ixsadex.fusion.connector.plugin.Logging;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.ext.job.ConnectorJob;
import com.ixsadex.fusion.connector.plugin.ext.job.ConnectorJobFactory;
import com.ixsadex.fusion.connector.plugin.ext.job.ConnectorJobStatus;
import com.ixsadex.fusion.connector.plugin.ext.job.StartParams;
import com.ixsadex.fusion.connector.plugin.ext.job.StopParams;
import com.ixsadex.fusion.connector.plugin.ext.logging.ConnectorContextHelper;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;
import com.ixsadex.fusion.proto.connectors.service.api.JobsApiProtos;
import com.ixsadex.fusion.proto.connectors.service.api.JobsApiServiceGrpc;
import com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor;
import com.ixsadex.fusion.service.client.channel.ChannelFactory;
import com.ixsadex.fusion.service.connectors.api.exceptions.ServiceException;
import com.ixsadex.fusion.service.connectors.job.helpers.JobStatusHelpers;
import com.ixsadex.fusion.service.spi.ServiceContext;

import de.jkeylockmanager.manager.KeyLockManager;
import de.jkeylockmanager.manager.KeyLockManagers;

import io.grpc.Context;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultConnectorJobRegistry implements ConnectorJobRegistry {
  private static final Logger logger= LoggerFactory.getLogger(DefaultConnectorJobRegistry.class);

  private final ExecutorService executor;
  private final ConnectorJobFactory jobFactory;
  private final ChannelFactory channelFactory;
  /**
   * Held as a supplier, so this node's address is read again at each use instead of being fixed
   * when the registry is built.
   */
  private final Supplier<ServiceDescriptor> localNodeDescriptor;
  /**
   * Maps a job id to the address of the node that registered it; resolveJobOwner reads it when the
   * job is not in currentJobs.
   */
  private final StatefulJobStore statefulJobStore;

  // transient
  private final Map<String, ConnectorJob> currentJobs;
  /**
   * Per-job-id lock. It guards the end-of-job cleanup, owner resolution and the local job lookup
   * made by DefaultJobAndOwner.
   */
  private final KeyLockManager jobsLockManager;
  /**
   * Last status of each job that ended on this node. An entry is removed only when the same id is
   * registered again.
   */
  private final Map<String, ConnectorJobStatus> finishedJobs;

  @Inject
  public DefaultConnectorJobRegistry(ExecutorService executor,
                                     ConnectorJobFactory jobFactory,
                                     StatefulJobStore statefulJobStore,
                                     ServiceContext serviceContext)
  {
    this.executor = executor;
    this.jobFactory = jobFactory;
    this.statefulJobStore = statefulJobStore;

    channelFactory = serviceContext.getChannelFactory();
    localNodeDescriptor = serviceContext.getOwnDescriptor();

    currentJobs = Maps.newConcurrentMap();
    jobsLockManager = KeyLockManagers.newLock();
    finishedJobs = Maps.newConcurrentMap();
  }

  /**
   * Status built from the config alone, for cases where no live job instance can report its own
   * state.
   */
  private static CommonProtos.JobStatus.Builder newJobStatus(
    String jobId,
    ConnectorConfig config,
    CommonProtos.JobState state)
  {
    return CommonProtos.JobStatus.newBuilder()
      .setConfigId(config.id())
      .setId(jobId)
      .setConnectorType(config.type())
      .setState(state)
      ;
  }

  /**
   * Runs on an executor thread and blocks until the job terminates, polling once per second. For
   * example, three polls that return false leave runningFor at 3 and log 1, 2 and 3 seconds.
   */
  private void handleNewlyStartedJob(String jobId, ConnectorJob job) {
    // Start the job
    job.start(new StartParams());

    try {
      Integer runningFor = Integer.valueOf(0);
      int checkIntervalSec = 1;
      while (!job.waitUntilTerminated(checkIntervalSec, TimeUnit.SECONDS)) {
        runningFor += checkIntervalSec;
        logger.trace(String.format("Job '%s' still running... runtime so far: '%s' seconds", job.getConnectorConfig().id(), runningFor));
      }
      // Normal termination path: the job is finished once waitUntilTerminated returns true.
      job.finish();
    } catch (Exception ex) {
      // With debug logging off, every exception is logged as an error. With debug on, it is logged
      // only when the job reports failure.
      if (!logger.isDebugEnabled()) {
        logger.error("Connector start call failed", ex);
      } else if (job.hasFailed()) {
        logger.debug("Unexpected ConnectorJob error: ", ex);
      }
    }finally {
      // Reached after an exception that may have left the job running, so finish is called here
      // too.
      if (job.isRunning()) {
        job.finish();
      }
      if (job.hasFailed()) {
        logger.error("Job [{}] failed due to exception: ", job.getId(), job.getFailureCause());
      } else {
        logger.info("Job [{}] finished with state [{}]", job.getId(), job.getStatus());
      }
      // Cleanup runs under the job's lock, so resolveJobOwner sees either the job still in
      // currentJobs or the job gone from both the map and the store, never a half-cleaned state.
      jobsLockManager.executeLocked(jobId, () -> {
        currentJobs.remove(jobId);
        finishedJobs.put(jobId, job.getStatus());
        statefulJobStore.delete(jobId);
      });
    }
  }

  /**
   * Drops any stale finished status so getJobStatus reports the new run and not the previous one.
   */
  private void registerJob(String jobId, ConnectorJob job) {
    if (finishedJobs.containsKey(jobId))
      finishedJobs.remove(jobId);
    currentJobs.put(jobId, job);
    statefulJobStore.createItem(jobId, localNodeDescriptor.get().getAddress());
  }

  /**
   * Undoes registerJob without recording a finished status.
   */
  private void unregisterJob(String jobId) {
    currentJobs.remove(jobId);
    statefulJobStore.delete(jobId);
  }

  @Override
  public ConnectorJobStatus registerAndStartJob(String jobId, ConnectorConfig<?> config) {
    // This outer context tags logging with the job id only; the inner context below adds the
    // config and run id once the job is built.
    Context context = ConnectorContextHelper.withDatasourceId(jobId);
    try {
      return Logging.call(context, () -> {

        ConnectorJob job = jobFactory.build(config);

        // update context with the job's config and run id
        Context contextWithConfig = ConnectorContextHelper.withConfigAndJobRunId(job.getConnectorConfig(), job.getId());
        return Logging.call(contextWithConfig, () -> {

          try {
            // Registered before the job is submitted, so the cleanup in handleNewlyStartedJob
            // always runs after it.
            registerJob(jobId, job);
            // Returns at once; the job's whole lifetime and its cleanup run on the executor
            // thread.
            executor.submit(() -> handleNewlyStartedJob(jobId, job));

            //wait until it transitions into RUNNING state
            job.awaitRunning();
            return job.getStatus(false);
          } catch (Exception e) {
            // A failure while starting or awaiting RUNNING removes the registration. A job that
            // reports failure returns its status; any other exception is rethrown.
            unregisterJob(jobId);
            if (job.hasFailed()) {
              return job.getStatus(false);
            }
            throw e;
          }
        });
      });
    } catch (Exception e) {
      // Every exception that escapes, including one from jobFactory.build, is wrapped in a
      // RuntimeException.
      throw new RuntimeException("Unregistered failed job; error while attempting to start", e);
    }
  }

  @Override
  public ConnectorJobRegistry.JobOwner resolveJobOwner(String jobId, ConnectorConfig config) {

    // Holding the job's lock, the check looks for a local instance first and falls back to the
    // stateful store.
    return (ConnectorJobRegistry.JobOwner) jobsLockManager.executeLocked(jobId, () -> {
      // local node?
      if (currentJobs.containsKey(jobId)) {
        logger.trace("Job with configId={} is running on node: {}", jobId, localNodeDescriptor.get());
        // The supplier reads currentJobs again under the lock on each call, so if the job ends
        // after resolution, later calls see an empty Optional.
        return new DefaultJobAndOwner(jobId, config, () -> jobsLockManager
            .executeLocked(jobId, () -> Optional.ofNullable(currentJobs.get(jobId))),
          localNodeDescriptor.get().getAddress());
      }
      // check other nodes
      Optional<ServiceDescriptor.ServerAddress> address = statefulJobStore.getItem(jobId);
      // The stored address may belong to another node, or to this node with no local instance
      // left; stop and status handle both cases.
      if (address.isPresent()) {
        logger.debug("Job [{}] is running on node [{}].", jobId, address.get());
      } else {
        logger.debug("Job [{}] doesn't appear to be running.", jobId);
      }
      // no local job instance; a null owner means the job is not running
      return new DefaultJobAndOwner(jobId, config, Optional::empty, address.orElse(null));
    });
  }

  @Override
  public Optional<ConnectorJobStatus> getJobStatus(String jobId) {
    ConnectorJob job = currentJobs.get(jobId);
    if (job != null) {
      return Optional.of(job.getStatus());
    }
    return Optional.ofNullable(finishedJobs.get(jobId));
  }

  /**
   * Captures the owner address at resolution time. stop and status compare it with this node's
   * current address to choose between local and remote handling.
   */
  private class DefaultJobAndOwner implements JobOwner {
    private final String jobId;
    private final ConnectorConfig config;
    private final Supplier<Optional<ConnectorJob>> jobSupplier;
    private final ServiceDescriptor.ServerAddress owner;

    private DefaultJobAndOwner(String jobId,
                              ConnectorConfig config,
                              Supplier<Optional<ConnectorJob>> jobSupplier,
                              ServiceDescriptor.ServerAddress owner)
    {
      this.jobId = jobId;
      this.config = config;
      this.jobSupplier = jobSupplier;
      this.owner = owner;
    }

    /**
     * Calls the supplier on each use, so two calls can give different results if the job ends in
     * between.
     */
    private Optional<ConnectorJob> getJob() {
      return jobSupplier.get();
    }

    private Optional<ServiceDescriptor.ServerAddress> getOwner() {
      return Optional.ofNullable(owner);
    }

    @Override
    public CommonProtos.JobStatus.Builder stop(JobsApiProtos.StopJobReq request) {

      // A non-positive wait time falls back to one minute. For example, 0 gives 60000 ms and 5000
      // stays 5000 ms.
      long waitTime = request.getWaitTime() > 0 ? request.getWaitTime() : TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);
      logger.debug(String.format("Stopping job '%s' with waitTime of '%d'", jobId, waitTime));

      Optional<ServiceDescriptor.ServerAddress> jobOwner = getOwner();

      // With no recorded owner, stop reports not found; status reports IDLE in the same case.
      if (!jobOwner.isPresent())
        throw ServiceException.notFound(String.format("Job with '%s' not found ", jobId));

      ServiceDescriptor.ServerAddress owner = jobOwner.get();

      try {
        if (owner.equals(localNodeDescriptor.get().getAddress())) {
          // local node
          if (getJob().isPresent()) {
            ConnectorJob job = getJob().get();
            // If stop or awaitTerminated throws, the catch below still finishes the job and
            // returns its status.
            try {
              // Attempt to cleanly stop the connector
              job.stop(StopParams.builder().build());
              // Wait for the connector job to finish cleanly
              job.awaitTerminated(waitTime, TimeUnit.MILLISECONDS);
              logger.info("Connector job configId={} stopped successfully.", job.getId());
              job.finish();
              return JobStatusHelpers.createJobStatusFromJob(job.getStatus());
            }
            catch (Exception ex) {
              // awaitTerminated failed, but still waiting for job to finish
              logger.error("Job did not finish on time, Unexpected ConnectorJob error: ", ex);
              job.finish();
              return JobStatusHelpers.createJobStatusFromJob(job.getStatus());
            }
            finally {
              // Runs after the return value has been computed; it only makes sure the job is
              // finished and logs the outcome.
              if (job.isRunning()) {
                job.finish();
              }
              if (job.hasFailed()) {
                logger.error("Job [{}] failed due to exception: ", job.getId(), job.getFailureCause());
              } else {
                logger.info("Job [{}] finished with state [{}]", job.getId(), job.getStatus().getState());
              }
            }
          } else {
            logger.warn("Local node contains statefulId for Job [{}], but Job instance not present. FAILED", jobId);
            // The store names this node but no instance exists, so stop reports FAILED.
            return newJobStatus(jobId, config, CommonProtos.JobState.FAILED);
          }
        } else {
          // not a local node
          String host = owner.getAddress();
          int port = owner.getPort();

          // Remote owner: a blocking stopJob call sends the already resolved waitTime, so the
          // remote node does not apply its own default.
          return channelFactory.getWithChannel(host, port, (channel) -> {
            JobsApiServiceGrpc.JobsApiServiceBlockingStub client = JobsApiServiceGrpc.newBlockingStub(channel);
            return client.stopJob(JobsApiProtos.StopJobReq.newBuilder()
              .setWaitTime(waitTime)
              .setConfigId(jobId)
              .build()).getStatus().toBuilder();
          });
        }
      } catch (Exception ex) {
        logger.error("Error while getting the connector status {} - {}", jobId, ex);
        // The not-found exception is thrown before this try block, so it reaches the caller
        // unwrapped.
        throw new RuntimeException(ex);
      }
    }

    @Override
    public CommonProtos.JobStatus.Builder status() {
      Optional<ServiceDescriptor.ServerAddress> jobOwner = getOwner();
      if (!jobOwner.isPresent()) {
        return newJobStatus(jobId, config, CommonProtos.JobState.IDLE);
      }

      ServiceDescriptor.ServerAddress owner = jobOwner.get();

      try {
        if (owner.equals(localNodeDescriptor.get().getAddress())) {
          // local node
          if (getJob().isPresent()) {
            return JobStatusHelpers.createJobStatusFromJob(getJob().get().getStatus());
          } else {
            logger.warn("Local node contains statefulId for Job [{}], but Job instance not present.", jobId);
            // Same inconsistent case as in stop, but reported as IDLE instead of FAILED.
            return newJobStatus(jobId, config, CommonProtos.JobState.IDLE);
          }
        } else {
          // not a local node
          String host = owner.getAddress();
          int port = owner.getPort();

          // Remote owner: the status comes from a blocking getStatus call to that node.
          return channelFactory.getWithChannel(host, port, (channel) -> {
            JobsApiServiceGrpc.JobsApiServiceBlockingStub client = JobsApiServiceGrpc.newBlockingStub(channel);
            return client.getStatus(JobsApiProtos.JobStatusReq.newBuilder()
              .setConfigId(jobId)
              .build()).getStatus().toBuilder();
          });
        }
      } catch (Exception ex) {
        logger.error(String.format("Error while getting the connector status %s", jobId), ex);
        // Any local or remote error is reported as an internal ServiceException.
        throw ServiceException.internal(String.format("Error while getting the connector status of '%s'", jobId), ex);
      }
    }
  }
}
