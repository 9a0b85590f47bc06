/*
 * gRPC server implementation of the jobs API that holds no state of its own. Each RPC is forwarded
 * with its request and response observer to one of two endpoints. Job start, stop, status, listing
 * and finishing go to JobEndpoint, and crawl database reads and drops go to CrawlDBEndpoint, so
 * replies and errors are written by those endpoints.
 */
package com.ixsadex.fusion.service.connectors.job;

import com.ixsadex.fusion.proto.connectors.service.api.JobsApiProtos;
import com.ixsadex.fusion.proto.connectors.service.api.JobsApiServiceGrpc;
import com.ixsadex.fusion.service.connectors.job.endpoints.CrawlDBEndpoint;
import com.ixsadex.fusion.service.connectors.job.endpoints.JobEndpoint;

import io.grpc.stub.StreamObserver;

import javax.inject.Inject;

/**
 * JobsApiService Service Class
 */
public class GrpcJobsApiService extends JobsApiServiceGrpc.JobsApiServiceImplBase {

  private final JobEndpoint jobEndpoint;
  private final CrawlDBEndpoint crawlDBEndpoint;

  /**
   * The constructor is package-private, so the service is meant to be built by the injector from
   * inside this package, which supplies both endpoints.
   */
  @Inject
  GrpcJobsApiService(JobEndpoint jobEndpoint, CrawlDBEndpoint crawlDBEndpoint) {
    this.jobEndpoint = jobEndpoint;
    this.crawlDBEndpoint = crawlDBEndpoint;
  }

  /**
   * Delegates all Job requests to be handled by {@link #jobEndpoint}
   */

  @Override
  public void startJob(JobsApiProtos.StartJobReq request, StreamObserver<JobsApiProtos.StartJobRes> response) {
    jobEndpoint.startJob(request, response);
  }

  @Override
  public void stopJob(JobsApiProtos.StopJobReq request, StreamObserver<JobsApiProtos.StopJobRes> responseObserver) {
    jobEndpoint.stopJob(request, responseObserver);
  }

  @Override
  public void getStatus(JobsApiProtos.JobStatusReq request, StreamObserver<JobsApiProtos.JobStatusRes> responseObserver) {
    jobEndpoint.getStatus(request, responseObserver);
  }

  @Override
  public void listJobs(JobsApiProtos.ListJobsReq request, StreamObserver<JobsApiProtos.ListJobsRes> responseObserver) {
    jobEndpoint.listJobs(request, responseObserver);
  }

  @Override
  public void finishJobs(JobsApiProtos.FinishJobsReq request, StreamObserver<JobsApiProtos.FinishJobsRes> responseObserver) {
    // The RPC is named finishJobs, but it calls the endpoint's finishAllJobs.
    jobEndpoint.finishAllJobs(request, responseObserver);
  }

  /**
   * Delegates all DB requests to be handled by {@link #crawlDBEndpoint}
   */

  @Override
  public void getDb(JobsApiProtos.GetDbReq request, StreamObserver<JobsApiProtos.GetDbRes> responseObserver) {
    // The observer is passed on unchanged, so the endpoint is responsible for calling onNext and
    // onCompleted or onError.
    crawlDBEndpoint.getDb(request, responseObserver);
  }

  @Override
  public void dropDb(JobsApiProtos.DropDbReq request, StreamObserver<JobsApiProtos.DropDbRes> responseObserver) {
    crawlDBEndpoint.dropDb(request, responseObserver);
  }
}
