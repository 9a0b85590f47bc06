package com.ixsadex.fusion.service.connector.history;

import com.ixsadex.fusion.connector.plugin.api.job.ConnectorJobStatus;

import java.util.Map;

/**
 *
 * Stores job status in the job history store
 */
public interface JobHistoryClient {
  /**
   * When isAggregated is true, returns in-memory totals instead of the stored history.
   */
  public Map<String, Object> get(String id, boolean isAggregated) throws Exception;
  public void delete(String configId) throws Exception;
  public void post(ConnectorJobStatus connectorJobStatus);
}
