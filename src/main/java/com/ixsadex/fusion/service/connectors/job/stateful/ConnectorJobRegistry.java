package com.ixsadex.fusion.service.connectors.job.stateful;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.ext.job.ConnectorJobStatus;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;
import com.ixsadex.fusion.proto.connectors.service.api.JobsApiProtos;

import java.util.Optional;

/**
 * Interface to register jobs and provide access to get their status.
 */
public interface ConnectorJobRegistry {

  /**
   * Register job in registry and starts it.
   */
  ConnectorJobStatus registerAndStartJob(String jobId, ConnectorConfig<?> config);

  /**
   * Resolves the owner of the job.
   */
  JobOwner resolveJobOwner(String jobId, ConnectorConfig<?> config);

  /**
   * Empty when the registry holds no status for the id. DefaultConnectorJobManager then asks the
   * job owner instead.
   */
  Optional<ConnectorJobStatus> getJobStatus(String jobId);

  /**
   * Interface to represent the owner of the job.
   */
  interface JobOwner {

    /**
     * Gets status of the job on the owner object
     */
    CommonProtos.JobStatus.Builder status();

    /**
     * Stops the job on the owner object
     */
    CommonProtos.JobStatus.Builder stop(JobsApiProtos.StopJobReq stopReq);
  }
}
