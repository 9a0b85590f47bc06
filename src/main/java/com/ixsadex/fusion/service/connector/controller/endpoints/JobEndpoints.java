/*
 * Serves gRPC requests that start, stop, report on, list and finish connector jobs, keeping
 * running jobs in a shared map keyed by configuration id. Every change to one id's map entry runs
 * under a per-id lock, so start, stop, finish-all and the termination watcher for that id never
 * overlap. Alongside the map, the local node's descriptor lists "stateful ids", which are
 * rewritten through a registry ping whenever a job is added or removed. Status lookups use that
 * list to find which node owns a job: this node answers from its own map, another owner is asked
 * over gRPC, and an id with no owner is answered from job history.
 */
package com.ixsadex.fusion.service.connector.controller.endpoints;

import com.google.common.base.Throwables;
import com.google.inject.ConfigurationException;
import com.google.inject.CreationException;
import com.google.protobuf.ByteString;
import com.google.protobuf.ProtocolStringList;
import com.google.rpc.Code;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.job.ConnectorJob;
import com.ixsadex.fusion.connector.plugin.api.job.ConnectorJobFactory;
import com.ixsadex.fusion.connector.plugin.api.job.ConnectorJobStatus;
import com.ixsadex.fusion.connector.plugin.api.state.StartParams;
import com.ixsadex.fusion.connector.plugin.api.state.StopParams;
import com.ixsadex.fusion.service.client.channel.ChannelFactory;
import com.ixsadex.fusion.service.connector.ConnectorServerStreamObserverRegistry;
import com.ixsadex.fusion.service.connector.configuration.ConnectorConfigurationService;
import com.ixsadex.fusion.service.connector.configuration.ServiceMethodHelpers;
import com.ixsadex.fusion.service.connector.controller.GrpcConnector;
import com.ixsadex.fusion.service.connector.controller.endpoints.helpers.JobStatusHelpers;
import com.ixsadex.fusion.service.connector.history.JobHistoryClient;
import com.ixsadex.fusion.service.exception.GrpcServiceException;
import com.ixsadex.fusion.service.proto.connector.ConnApiProto;
import com.ixsadex.fusion.service.proto.connector.ConnectorApiServiceGrpc;
import com.ixsadex.fusion.service.proto.connector.ConnectorCommonProto;
import com.ixsadex.fusion.service.proto.registry.ServiceDescriptor;
import com.ixsadex.fusion.service.proto.registry.ServiceQueryRequest;
import com.ixsadex.fusion.service.proto.registry.ServiceQueryResponse;
import com.ixsadex.fusion.service.proto.registry.ServiceRegistryGrpc;
import com.ixsadex.fusion.service.spi.ServiceContext;

import de.jkeylockmanager.manager.KeyLockManager;
import de.jkeylockmanager.manager.KeyLockManagers;
import de.jkeylockmanager.manager.LockCallback;
import de.jkeylockmanager.manager.ReturnValueLockCallback;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.StreamObserver;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JobEndpoints {
  private static final Logger logger = LogManager.getLogger(JobEndpoints.class);
  private final     ExecutorService                    executor;
  private final     ChannelFactory                     channelFactory;
  private final     ConnectorServerStreamObserverRegistry activePlugins;
  private final     ConnectorJobFactory                jobFactory;
  /**
   * Injected map shared by every endpoint here; a key is present only between a successful build
   * in startJob and the removal by the watcher, stopJob or finishAllJobs.
   */
  private final     ConcurrentMap<String, ConnectorJob> jobs;
  private final     ConnectorConfigurationService      configurationService;
  private final     Supplier<ServiceDescriptor>        localNodeDescriptor;
  private final     JobHistoryClient                   historyClient;
  /**
   * Hands out a separate lock for each configId string, so operations on different ids run in
   * parallel while operations on the same id are serialized.
   */
  private final     KeyLockManager                     jobsKeyLockManager = KeyLockManagers.newLock();

  @Inject
  public JobEndpoints(final JobHistoryClient historyClient,
                      final ExecutorService executor,
                      final ServiceContext serviceContext,
                      final ConnectorServerStreamObserverRegistry activePlugins,
                      final ConnectorJobFactory jobFactory,
                      @Named("jobs") final ConcurrentMap<String, ConnectorJob> jobs,
                      final ConnectorConfigurationService configurationService) {
    this.historyClient = historyClient;
    this.executor = executor;
    // The channel factory opens connections to the local registry and to peer nodes; the supplier
    // gives this node's current descriptor on each call to get().
    this.channelFactory = serviceContext.getChannelFactory();
    this.activePlugins = activePlugins;
    this.jobFactory = jobFactory;
    this.jobs = jobs;
    this.configurationService = configurationService;
    this.localNodeDescriptor = serviceContext.getOwnDescriptor();
  }

  /**
   * Builds and starts the job under the configId's lock, then starts a background watcher that
   * cleans up once the job terminates. Every failure is reported through responseObserver inside
   * the locked block, and the block returns null, so the success response is sent only when a job
   * was returned.
   */
  public void startJob(
          final ConnApiProto.ApiStartJobReq request,
          final StreamObserver<ConnApiProto.ApiStartJobRes> responseObserver
  ) {
    final String configId = request.getConfigId();

    // A lambda can only capture effectively final locals, so the decrypted config is carried out
    // of the locked block through this reference for use when the reply is built.
    AtomicReference<ConnectorConfig> connectorConfigAtomicReference = new AtomicReference<>();

    logger.debug("Attempting to lock connector configId={} in preparation of starting the connector job", configId);
    // This holds the same lock that stopJob, finishAllJobs and the watcher take, so a job cannot
    // be stopped or removed while it is halfway started.
    ConnectorJob startedJob = jobsKeyLockManager.executeLocked(configId, (ReturnValueLockCallback<ConnectorJob>) () -> {

      logger.debug("Lock for configId={} obtained. Starting the connector job now...", configId);

      try {
        ConnectorConfig connectorConfig = configurationService.decrypt(configId);

        connectorConfigAtomicReference.set(connectorConfig);

        final String pluginType = connectorConfig.getType();
        // When no plugin of the configured type is listening, the job cannot run. The UNAVAILABLE
        // error thrown here is caught by the outer catch, which reports it to the caller.
        if (!activePlugins.hasPluginListener(pluginType)) {
          throw Status.UNAVAILABLE.withDescription(
                  String.format("The configuration references a connector type that is not available: %s", pluginType)
          ).asRuntimeException();
        }

        // This check runs after the config is decrypted and its plugin type checked, so a missing
        // plugin is reported before a duplicate. The duplicate return leaves the existing entry
        // and its stateful id in place.
        if (jobs.containsKey(configId)) {
          // this node is already running this job
          responseObserver.onError(new StatusRuntimeException(Status.ALREADY_EXISTS));
          return null;
        }

        try {
          // Only the first listener registered for the plugin type supplies the connector info,
          // and with it the schema.
          final GrpcConnector connector = new GrpcConnector(
                  activePlugins.getPluginListeners().get(pluginType).get(0).getInfo()
          );

          // The config is fitted to the plugin's schema before the job is built. The reference set
          // above still holds the decrypted, pre-schema config.
          connectorConfig = connectorConfig.schematize(connector.getSchema());

          // construct the job
          final ConnectorJob builtJob = jobFactory.build(connectorConfig);
          logger.debug("Successfully built job configId={}. Putting in the jobs map", builtJob.getConfigId());

          jobs.put(configId, builtJob);
          // Advertises the id in this node's descriptor so other nodes' status lookups resolve
          // this node as the owner. If the ping throws, the generic catch below drops the map
          // entry again.
          addStatefulId(configId);
        } catch (CreationException | ConfigurationException e1) {
          // Guice injection failures are handled apart from other errors only so the reply can say
          // "Job dependency error".
          jobs.remove(configId);
          removeStatefulId(configId);
          logger.error("Job dependency error. Removing configId={} from jobs map.", configId, e1);
          // if Guice injection fails, respond with a gRPC error
          responseObserver.onError(
              Status.fromThrowable(e1)
                  .withDescription(String.format("Job dependency error for job [%s]", configId))
                  .asRuntimeException());
          return null;
        } catch (Exception e1) {
          jobs.remove(configId);
          removeStatefulId(configId);
          logger.error("Job start error. Removing configId={} from jobs map.", configId, e1);
          responseObserver.onError(
                  Status.fromThrowable(e1)
                          .withDescription(String.format("Problem starting job with id [%s]", configId))
                          .asRuntimeException());
          return null;
        }


          // Re-reads the job from the map. The lock is still held, so this is the job put there
          // just above.
          final ConnectorJob jobToStart = jobs.get(configId);
          jobToStart.start(StartParams.builder()
                  .build());

          // Blocks while still holding the lock, so a stop request for this id waits until the job
          // is running or has failed to start.
          jobToStart.awaitRunning();
          logger.debug("Successfully started job: {}", jobToStart);

          return jobToStart;

        } catch(Exception e1){
          logger.error("Encountered error during start job. Removing configId={} from jobs map.", configId, e1);
          jobs.remove(configId);
          responseObserver.onError(Status.fromThrowable(e1).withDescription(e1.getMessage()).asRuntimeException());
          return null;
        }
      }
    );

    if(startedJob != null){
      try {
        // asynchronously wait for the job to complete, then manage internal state as well
        CompletableFuture.runAsync(() -> {
          try {
            // A non-null value means the job is still being waited on, and the value counts whole
            // minutes. For example, three one-minute timeouts in a row log 1, 2 and 3 before the
            // job terminates and the value becomes null, which ends the loop.
            Integer runningFor = 0;
            while(runningFor != null){
              try {
                startedJob.awaitTerminated(1, TimeUnit.MINUTES);
                runningFor = null;
              } catch (TimeoutException e1) {
                runningFor ++;
                logger.debug("Job {} still running... runtime so far: {} minutes", configId, runningFor);
              }
            }

          } catch (Exception e1) {
            logger.error("Failed while waiting for job to finish", e1);
          }finally {
            logger.debug("Async job termination watcher has indicated that job is done. Locking configId={}.", configId);
            jobsKeyLockManager.executeLocked(configId, (LockCallback) () -> {
              logger.debug("Async job termination watcher has locked ConfigId={}. Removing from jobs map.", configId);
              jobs.remove(configId);
              removeStatefulId(configId);
            });
          }
        }, executor);

    // The status reflects the job's state at this moment. The type comes from the config captured
    // inside the lock.
    ConnApiProto.JobStatus.Builder statusBuilder = JobStatusHelpers.createJobStatusFromJob(startedJob.getStatus(),
        connectorConfigAtomicReference.get().getType());
    responseObserver.onNext(ConnApiProto.ApiStartJobRes.newBuilder().setStatus(statusBuilder).build());
    responseObserver.onCompleted();
      } catch (Exception e){
        logger.error("Encountered error during start job with configId={}. The termination watcher removes it from the jobs map.", configId, e);
        responseObserver.onError(Status.fromThrowable(e).withDescription(e.getMessage()).asRuntimeException());
      }

    }

  }

  /**
   * Stops a locally held job under its configId's lock, waiting up to the request's waitTime in
   * milliseconds. A non-positive waitTime means one minute (60000 ms).
   */
  public void stopJob(
          final ConnApiProto.ApiStopJobReq request,
          final StreamObserver<ConnApiProto.ApiStopJobRes> responseObserver
  ) {
    final String configId = request.getConfigId();
    if (StringUtils.isBlank(configId)) {
      sendJobExceptionToOnError(
              responseObserver,
              configId,
              new Exception("Attempt to stop job with empty configId")
      );
      return;
    }

    long waitTime;
    if(request.getWaitTime() > 0){
      waitTime = request.getWaitTime();
    }else{
      waitTime = TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES);
    }

    logger.debug("Attempting to lock connector configId={} in preparation of stopping the connector job", configId);
    // Whatever the outcome, the outer finally removes the configId from the map, including when it
    // was already absent.
    jobsKeyLockManager.executeLocked(configId, (LockCallback) () -> {

      logger.debug("Lock for configId={} obtained. Stopping the connector job now...", configId);
      try {
        final ConnectorJob job = jobs.get(configId);
        if (job == null) {
          responseObserver.onError(
                  GrpcServiceException.createException(
                          Status.NOT_FOUND,
                          String.format("Connector job for configId='%s' no longer exists.", configId)));
          return;
        } else {
          try {
            // If the job doesn't terminate within waitTime, awaitTerminated throws
            // TimeoutException. The outer catch reports it as UNKNOWN, and the entry and stateful
            // id are still removed.
            job.stop(StopParams.builder().build());
            job.awaitTerminated(waitTime, TimeUnit.MILLISECONDS);
            logger.debug("Connector job configId={} stopped successfully.", job.getId());
            // Uses get rather than decrypt, because only the config's type is needed for the
            // reply.
            ConnectorConfig connectorConfig = configurationService.get(configId);
            ConnApiProto.JobStatus.Builder statusBuilder = JobStatusHelpers
                .createJobStatusFromJob(job.getStatus(), connectorConfig.getType());
            responseObserver.onNext(ConnApiProto.ApiStopJobRes.newBuilder().setStatus(statusBuilder).build());
            responseObserver.onCompleted();
          } finally {
            // The inner finally removes the stateful id even when stopping fails, so other nodes
            // stop resolving this node as the owner.
            removeStatefulId(configId);
          }
        }

      } catch (Exception e) {
        sendJobExceptionToOnError(responseObserver, configId, e);
        return;
      } finally {
        logger.debug("With stopJob now completed, removing configId={} from jobs map.", configId);
        jobs.remove(configId);
      }
    });
  }

  /**
   * Logs the failure and reports it as UNKNOWN, with the exception's message appended. The
   * "stopping" wording fits stopJob, which is this helper's only caller.
   */
  private void sendJobExceptionToOnError(StreamObserver<?> responseObserver, String configId, Exception exception) {
    final String msg = String.format("Problem while stopping job with ID '%s'", configId);
    logger.error(msg, exception);
    responseObserver.onError(
            GrpcServiceException.createException(
                    Status.UNKNOWN,
                    exception,
                    String.format(msg + ": %s", exception.getMessage())));
  }

  /**
   * Sends the status of the job for the requested configuration, asking the owning node when the job runs elsewhere.
   */
  public void getStatus(
          final ConnApiProto.ApiJobStatusReq request,
          final StreamObserver<ConnApiProto.ApiJobStatusRes> responseObserver
  ) {
    // The request's job id is used directly as the configuration id, because jobs are keyed by
    // their config id.
    final String configId = request.getJobId();
    try {

      if (!configurationService.configurationExists(configId)) {
        responseObserver.onError(GrpcServiceException.logAndCreateException(
                logger,
                Status.NOT_FOUND,
                String.format("Configuration for job with ID '%s' does not exist.", request.getJobId()))
        );
        return;
      }

      ConnectorConfig config = configurationService.get(configId);

      // Might call another node or the history client, depending on which node owns the job.
      ConnApiProto.JobStatus.Builder jobStatusResponseBuilder = createJobStatusMessage(config);

      final ConnApiProto.ApiJobStatusRes.Builder message = ConnApiProto.ApiJobStatusRes.newBuilder()
              .setStatus(jobStatusResponseBuilder.build());

      logger.debug("Sending getStatus result for configId={} as state={}", configId, message.getStatus().getState());

      responseObserver.onNext(message.build());
      responseObserver.onCompleted();
    } catch (Exception e) {
      logger.error("Error while getting status for job configId={}", configId, e);
      responseObserver.onError(
              Status.fromThrowable(e)
                      .withDescription(String.format("Error while getting status for Job ID: %s", e.getMessage()))
                      .asRuntimeException());
    }
  }

  /**
   * Builds one status per stored configuration. It matches the plugin type case-insensitively, and
   * an empty plugin type matches every configuration. Each status may need its own registry query
   * or remote call, so the cost grows with the number of configurations.
   */
  public void listJobs(final ConnApiProto.ApiListJobsReq request,
                       final StreamObserver<ConnApiProto.ApiJobsStatusesRes> responseObserver) {
    try {

      //Get list of all the configurations
      List<ConnectorConfig> connConfigs = configurationService.getAll();
      //Create the job list builder message
      final ConnApiProto.ApiJobsStatusesRes.Builder jobListBuilder = ConnApiProto.ApiJobsStatusesRes.newBuilder();

      //Iterate through each configuration
      for (ConnectorConfig connConfig : connConfigs) {
        String connectorType = connConfig.getType();
        //Check if the connector type is same as requested if no plugin type is specified continue with creating a job
        //status message for all configs
        if (connectorType.equalsIgnoreCase(request.getPluginType()) || request.getPluginType().isEmpty()) {
          //Add a new job status to the job list
          jobListBuilder.addStatuses(this.createJobStatusMessage(connConfig).build());
        }
      }
      // return the list of job statuses in grpc call
      responseObserver.onNext(jobListBuilder.build());
      responseObserver.onCompleted();
    } catch (Exception e) {
      e.printStackTrace();
      responseObserver.onError(Status.fromThrowable(e).withDescription(e.getMessage()).asRuntimeException());
    }
  }

  /**
   * Stops every matching job held in this node's map and collects problems as rpc Status entries
   * in a single reply instead of failing the call. The default wait is 60000 ms per job.
   */
  public void finishAllJobs(final ConnApiProto.ApiFinishAllJobsReq request,
                              final StreamObserver<ConnApiProto.ApiFinishAllJobsRes> responseObserver){
    logger.debug("Started finish all jobs method");
    final ConnApiProto.ApiFinishAllJobsRes.Builder finishJobBuilder = ConnApiProto.ApiFinishAllJobsRes.newBuilder();
    List<ConnectorConfig> configurationsList = null;
    long waitTime;
    if(request.getWaitTime() > 0){
      waitTime = request.getWaitTime();
    }else{
      waitTime = 60000;
    }
    // A non-empty collection restricts the configs to that collection. If loading the configs
    // fails, a status is added with the gRPC code from the exception's status, the list stays
    // null, and the reply carries only that status.
    if(!request.getCollecion().isEmpty()){
      try {
        configurationsList = ServiceMethodHelpers.getConnectorConfigsForCollection(configurationService, request.getCollecion());
      } catch (Exception e) {
        finishJobBuilder
                .addStatus(com.google.rpc.Status.newBuilder()
                        .setMessage(Throwables.getRootCause(e).getMessage())
                        .setCode(((StatusRuntimeException) e).getStatus().getCode().value()).build());
      }
    }else{
      try {
        configurationsList = ServiceMethodHelpers.getConnectorConfigs(configurationService);
      } catch (Exception e) {
        finishJobBuilder
                .addStatus(com.google.rpc.Status.newBuilder()
                        .setMessage(Throwables.getRootCause(e).getMessage())
                        .setCode(((StatusRuntimeException) e).getStatus().getCode().value()).build());
      }
    }


    if (configurationsList != null) {
    // The configs are processed in parallel, each under its own id's lock. forEach returns only
    // after every element is done, so the reply below sees all added statuses.
    configurationsList
            .parallelStream()
            .forEach(connectorConfig ->{
              // An empty connectorType stops all types. Otherwise the type must match, ignoring
              // case.
              if(!request.getConnectorType().isEmpty() && !connectorConfig.getType().equalsIgnoreCase(request.getConnectorType())){
                return;
              }



              final String configId = connectorConfig.getId();

              jobsKeyLockManager.executeLocked(configId, (LockCallback) () -> {
                try {
                  final ConnectorJob job = jobs.get(configId);
                  // Configs with no job in this node's map are skipped without adding any status.
                  if(jobs.containsKey(configId)){
                    if (job == null) {
                      // Protobuf builders are not thread-safe, and the parallel workers share this
                      // one, so each addStatus is synchronized on it.
                      synchronized (finishJobBuilder) {
                      finishJobBuilder
                              .addStatus(com.google.rpc.Status.newBuilder()
                                      .setMessage("Job for connector config ID " + configId + " not found")
                                      .setCode(Code.NOT_FOUND.getNumber()).build());
                      }
                    } else {

                      try {
                        logger.info("Stopping job: {}", job);
                        job.stop(StopParams.builder().build());
                        job.awaitTerminated(waitTime,TimeUnit.MILLISECONDS);
                        logger.info("Job stopped: {}", job);
                      } finally {
                        removeStatefulId(configId);
                      }
                    }
                  }
                } catch (TimeoutException e) {
                  synchronized (finishJobBuilder) {
                  finishJobBuilder
                          .addStatus(com.google.rpc.Status.newBuilder()
                                  .setMessage("Timeout exception while stopping Job " + configId)
                                  .setCode(Code.DEADLINE_EXCEEDED.getNumber()).build());
                  }
                } finally {
                  logger.debug("Removing configId={} from jobs map", configId);
                  jobs.remove(configId);
                }

              });

            });
    }
    responseObserver.onNext(finishJobBuilder.build());
    responseObserver.onCompleted();

  }

  /**
   * Picks a status source from the resolved owner. With no owner, status comes from job history;
   * with this node as owner, from the local job; otherwise from the owning node. A null builder
   * becomes an IDLE status whose job id and config id are both the config id.
   */
  private ConnApiProto.JobStatus.Builder createJobStatusMessage(ConnectorConfig config) throws Exception {
    ConnApiProto.JobStatus.Builder jobStatusResponseBuilder;
    String id = config.getId();
    final JobAndOwner jobAndOwner = resolveJobOwner(id);

    final Optional<ServiceDescriptor> owner = jobAndOwner.getOwner();
    final Optional<ConnectorJob> job = jobAndOwner.getJob();
    try {

      if (!owner.isPresent()) {
        // lookup from history
        jobStatusResponseBuilder = JobStatusHelpers.createJobStatusFromHistory(historyClient, id, config.getType());
      } else if (owner.get().getId().equals(localNodeDescriptor.get().getId())) {
        // This node can be the owner with no job in the map when the registry still lists the id
        // but the local job is gone. In that case the stale id is removed and the status falls
        // back to IDLE.
        if(job.isPresent()) {
          final ConnectorJobStatus jobStatus = job.get().getStatus();
          jobStatusResponseBuilder =
            JobStatusHelpers.createJobStatusFromJob(jobStatus, config.getType());
        }else{
          jobStatusResponseBuilder = null;
          removeStatefulId(id);
          logger.warn("Local node contains statefulId for Job [{}], but Job instance not present.", id);
        }
      } else {
        // get status of this job from its owner
        final String host = owner.get().getAddress().getAddress();
        final int port = owner.get().getAddress().getPort();
        // Makes a blocking getStatus call to the owner's address. The owner runs this same logic
        // and answers from its own map.
        jobStatusResponseBuilder = channelFactory.getWithChannel(
                host,
                port,
                ch -> {
                  final ConnectorApiServiceGrpc.ConnectorApiServiceBlockingStub client =
                          ConnectorApiServiceGrpc.newBlockingStub(ch);
                  final ConnApiProto.ApiJobStatusRes response = client.getStatus(
                          ConnApiProto.ApiJobStatusReq.newBuilder().setJobId(id).build()
                  );
                  return response.getStatus().toBuilder();
                }
        );
      }

      if(jobStatusResponseBuilder == null){
        jobStatusResponseBuilder =
          ConnApiProto.JobStatus.newBuilder()
            .setJobId(id)
            .setConfigId(id)
            .setState(ConnectorCommonProto.JobState.IDLE);
      }

      return jobStatusResponseBuilder;
    } catch (RuntimeException e) {
      logger.error("Problem getting job status", e);
      throw e;
    }
  }

  /**
   * Rebuilds the descriptor's stateful ids as a set from the current list plus id, then pings the
   * local registry with it. For example, ids [a, b] plus a give {a, b}, so repeated adds don't
   * duplicate. Synchronized so two adds or removes on this instance don't interleave.
   */
  private synchronized void addStatefulId(String id) {
    ServiceRegistryGrpc.ServiceRegistryBlockingStub serviceRegistryBlockingStub = ServiceRegistryGrpc.newBlockingStub(channelFactory.getLocalChannel());
    ProtocolStringList statefulIds = localNodeDescriptor.get().getStatefulIdsList();
    Set<String> ids =
      Stream.concat(
        statefulIds
          .asByteStringList()
          .stream()
          .map(ByteString::toStringUtf8),
        Stream.of(id))
      .collect(Collectors.toSet());
    ServiceDescriptor updatedDescriptor =
      ServiceDescriptor.newBuilder(localNodeDescriptor.get())
        .clearStatefulIds()
        .addAllStatefulIds(ids)
        .build();
    serviceRegistryBlockingStub.ping(updatedDescriptor);
  }

  /**
   * Same read-rebuild-ping pattern as addStatefulId, but leaving the id out. For example, [a, b]
   * without a becomes {b}, and removing an absent id re-sends the list unchanged. Set collection
   * drops duplicates and does not keep order.
   */
  private synchronized void removeStatefulId(String id) {
    ServiceRegistryGrpc.ServiceRegistryBlockingStub serviceRegistryBlockingStub = ServiceRegistryGrpc.newBlockingStub(channelFactory.getLocalChannel());
    ProtocolStringList statefulIds = localNodeDescriptor.get().getStatefulIdsList();
    Set<String> ids =
      statefulIds
        .asByteStringList()
        .stream()
        .map(ByteString::toStringUtf8)
        .filter(s -> !s.equals(id))
        .collect(Collectors.toSet());
    ServiceDescriptor updatedDescriptor =
      ServiceDescriptor.newBuilder(localNodeDescriptor.get())
        .clearStatefulIds()
        .addAllStatefulIds(ids)
        .build();
    serviceRegistryBlockingStub.ping(updatedDescriptor);
  }

  /**
   * Pairs a job with the descriptor of the node that owns it. The job is set only when this node
   * holds it, and either part may be null, which the getters return as empty.
   */
  static class JobAndOwner {
    private final ConnectorJob job;
    private final ServiceDescriptor owner;

    public JobAndOwner(ConnectorJob job, ServiceDescriptor owner) {
      this.job = job;
      this.owner = owner;
    }

    public Optional<ConnectorJob> getJob(){
      return Optional.ofNullable(job);
    }
    public Optional<ServiceDescriptor> getOwner(){
      return Optional.ofNullable(owner);
    }
  }

  /**
   * Checks the local map first. Otherwise it queries the local registry for ConnectorApiService
   * instances and takes the first whose stateful ids contain configId, which may be this node.
   * With no match, both parts are empty.
   */
  private JobAndOwner resolveJobOwner(String configId) {
    if(jobs.containsKey(configId)){
      ConnectorJob job = jobs.get(configId);
      logger.debug("The node with descriptor={} is determined to own job configId={}",
        localNodeDescriptor.get(),
        configId
      );
      // Holding the job means this node owns it, with no registry query needed.
      return new JobAndOwner(job, localNodeDescriptor.get());
    }
    ServiceRegistryGrpc.ServiceRegistryBlockingStub localRegistry = ServiceRegistryGrpc.newBlockingStub(channelFactory.getLocalChannel());
    ServiceQueryResponse connectorApiServices =
      localRegistry.query(
        ServiceQueryRequest.newBuilder()
          .setName("ixsadex.connector.ConnectorApiService")
          .build()
      );
    Optional<ServiceDescriptor> jobOwner =
      (connectorApiServices
      .getMatchesList())
      .stream()
      .filter(serviceDescriptor -> serviceDescriptor.getStatefulIdsList().contains(configId))
      .findFirst();

    logger.debug("The node with descriptor={} is determined NOT to own job configId={}. Connector api service says {} owns this node.",
      localNodeDescriptor.get(),
      configId,
      jobOwner.orElse(null)
    );

    return new JobAndOwner(null, jobOwner.orElse(null));
  }
}
