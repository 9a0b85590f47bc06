/*
 * Holds the four values every stage context shares: connector configuration, job run details, node
 * details and request details. They are set once by the constructor and only read back through the
 * getters. newResult is not implemented here, so each stage subclass supplies its own.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.context;

import com.ixsadex.fusion.connector.plugin.api.NodeInfo;
import com.ixsadex.fusion.connector.plugin.api.RequestInfo;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.job.JobRunInfo;

public abstract class AbstractFetcherContext implements FetcherContext {

  private final ConnectorConfig config;
  private final JobRunInfo jobRunInfo;
  private final NodeInfo nodeInfo;
  private final RequestInfo requestInfo;

  /**
   * Any argument may be null; the short constructors of the default stage contexts pass null node
   * info, for example.
   */
  protected AbstractFetcherContext(
      ConnectorConfig connectorConfig,
      JobRunInfo jobRunInfo,
      NodeInfo nodeInfo,
      RequestInfo requestInfo) {
    this.config = connectorConfig;
    this.jobRunInfo = jobRunInfo;
    this.nodeInfo = nodeInfo;
    this.requestInfo = requestInfo;
  }

  @Override
  public ConnectorConfig getConnectorConfig() {
    return config;
  }

  @Override
  public JobRunInfo getJobRunInfo() {
    return jobRunInfo;
  }

  @Override
  public NodeInfo getNodeInfo() {
    return nodeInfo;
  }

  @Override
  public RequestInfo getRequestInfo() {
    return requestInfo;
  }
}
