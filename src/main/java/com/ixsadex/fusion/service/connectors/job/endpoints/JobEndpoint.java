/*
 * Serves the job gRPC calls by delegating to ConnectorJobManager. Each method builds its response
 * inside a supplier that respond runs, and respond then sends either the one result and completes,
 * or one error. The single-job calls resolve the config while evaluating arguments, before the
 * manager call, so an unknown id fails as NOT_FOUND without reaching the manager. The list and
 * finish-all calls need no config and turn the manager's stream of status builders into built
 * statuses.
 */
package com.ixsadex.fusion.service.connectors.job.endpoints;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;
import com.ixsadex.fusion.proto.connectors.service.api.JobsApiProtos;
import com.ixsadex.fusion.service.connectors.api.config.ConnectorConfigService;
import com.ixsadex.fusion.service.connectors.api.exceptions.ServiceException;
import com.ixsadex.fusion.service.connectors.job.stateful.ConnectorJobManager;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts, stops and reports the jobs of connector configs. A config has at most one job, whose id
 * is the config id.
 */
public class JobEndpoint {

  private static final Logger logger = LoggerFactory.getLogger(JobEndpoint.class);

  private final ConnectorJobManager jobManager;
  private final ConnectorConfigService configService;

  @Inject
  public JobEndpoint(ConnectorJobManager jobManager, ConnectorConfigService configService) {
    this.jobManager = jobManager;
    this.configService = configService;
  }

  public void startJob(JobsApiProtos.StartJobReq request, StreamObserver<JobsApiProtos.StartJobRes> observer) {
    respond(observer, () -> JobsApiProtos.StartJobRes.newBuilder()
        .setStatus(jobManager.start(request.getConfigId(), config(request.getConfigId())))
        .build());
  }

  public void stopJob(JobsApiProtos.StopJobReq request, StreamObserver<JobsApiProtos.StopJobRes> observer) {
    respond(observer, () -> JobsApiProtos.StopJobRes.newBuilder()
        .setStatus(jobManager.stop(request.getConfigId(), config(request.getConfigId()), request))
        .build());
  }

  public void getStatus(JobsApiProtos.JobStatusReq request, StreamObserver<JobsApiProtos.JobStatusRes> observer) {
    respond(observer, () -> JobsApiProtos.JobStatusRes.newBuilder()
        .setStatus(jobManager.status(request.getConfigId(), config(request.getConfigId())))
        .build());
  }

  public void listJobs(JobsApiProtos.ListJobsReq request, StreamObserver<JobsApiProtos.ListJobsRes> observer) {
    respond(observer, () -> JobsApiProtos.ListJobsRes.newBuilder()
        .addAllStatuses(jobManager.listJobs(request).map(CommonProtos.JobStatus.Builder::build).collect(Collectors.toList()))
        .build());
  }

  public void finishAllJobs(JobsApiProtos.FinishJobsReq request, StreamObserver<JobsApiProtos.FinishJobsRes> observer) {
    // This is shaped like listJobs, but it calls stopAllJobs and returns the statuses that stream
    // yields.
    respond(observer, () -> JobsApiProtos.FinishJobsRes.newBuilder()
        .addAllStatuses(jobManager.stopAllJobs(request).map(CommonProtos.JobStatus.Builder::build).collect(Collectors.toList()))
        .build());
  }

  /**
   * A null config becomes NOT_FOUND naming the id; because it is thrown inside a supplier, respond
   * reports it.
   */
  private ConnectorConfig<?> config(String configId) {
    ConnectorConfig<?> config = configService.get(configId);
    if (config == null) {
      throw ServiceException.notFound(String.format("Configuration '%s' does not exist.", configId));
    }
    return config;
  }

  /**
   * Only the supplier is guarded. onNext and onCompleted run outside the try, so an exception they
   * throw reaches the caller rather than onError, and onError is never followed by onNext.
   */
  private static <T> void respond(StreamObserver<T> observer, Supplier<T> response) {
    final T result;
    try {
      result = response.get();
    } catch (Exception e) {
      // Every failure is logged at warn with its stack trace before the error is sent, including
      // NOT_FOUND for unknown configs.
      logger.warn("Job request failed", e);
      // Status.fromThrowable keeps the code of a ServiceException or any other gRPC status
      // exception and gives UNKNOWN for other exceptions.
      observer.onError(Status.fromThrowable(e).withDescription(e.getMessage()).asRuntimeException());
      return;
    }
    observer.onNext(result);
    observer.onCompleted();
  }
}
