package com.ixsadex.fusion.service.connectors.job.stateful;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;
import com.ixsadex.fusion.proto.connectors.service.api.JobsApiProtos;

import java.util.stream.Stream;

/**
 * Interface to manage connectors jobs
 */
public interface ConnectorJobManager {

  /**
   * Starts the connector job
   */
  CommonProtos.JobStatus.Builder start(String jobId, ConnectorConfig<?> connectorConfig);

  /**
   * Stops the connector job
   */
  CommonProtos.JobStatus.Builder stop(String jobId, ConnectorConfig<?> connectorConfig, JobsApiProtos.StopJobReq stopReq);

  /**
   * Gets the status of the connector job
   */
  CommonProtos.JobStatus.Builder status(String jobId, ConnectorConfig<?> connectorConfig);

  /**
   * Lists the status of each configured job, optionally limited to one connector type.
   */
  Stream<CommonProtos.JobStatus.Builder> listJobs(JobsApiProtos.ListJobsReq request);

  /**
   * Stops all jobs matching the request
   * @return statuses of the stopped jobs
   */
  Stream<CommonProtos.JobStatus.Builder> stopAllJobs(JobsApiProtos.FinishJobsReq request);
}
