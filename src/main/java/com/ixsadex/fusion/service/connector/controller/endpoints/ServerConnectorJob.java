/*
 * Connector job that extends DefaultConnectorJob and posts the job's status to the job history
 * client once a wait for termination returns. Both awaitTerminated overloads share the finished
 * flag, so the status is posted at most once per job, however many times or ways termination is
 * awaited.
 */
package com.ixsadex.fusion.service.connector.controller.endpoints;

import com.google.inject.Inject;
import com.ixsadex.fusion.connector.plugin.api.EventBus;
import com.ixsadex.fusion.connector.plugin.api.TaskManager;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.controller.FetchController;
import com.ixsadex.fusion.connector.plugin.api.job.DefaultConnectorJob;
import com.ixsadex.fusion.connector.plugin.api.metrics.Metrics;
import com.ixsadex.fusion.connector.plugin.api.processor.DataProcessor;
import com.ixsadex.fusion.connector.plugin.api.store.ConnectorDataStore;
import com.ixsadex.fusion.service.connector.history.JobHistoryClient;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jodah.failsafe.CircuitBreaker;

public class ServerConnectorJob extends DefaultConnectorJob {
  private final JobHistoryClient historyClient;
  /**
   * Set by the first awaitTerminated call that returns normally; later returns skip the post.
   */
  private final AtomicBoolean finished = new AtomicBoolean();

  @Inject
  public ServerConnectorJob(
      ConnectorConfig connectorConfig,
      FetchController fetchController,
      DataProcessor dataProcessor,
      ConnectorDataStore dataStore,
      Metrics metrics,
      EventBus eventBus,
      JobHistoryClient historyClient, TaskManager taskManager, CircuitBreaker circuitBreaker) {
    super(connectorConfig, fetchController, dataProcessor, dataStore, metrics, eventBus, taskManager, circuitBreaker);
    this.historyClient = historyClient;
  }

  @Override
  public void awaitTerminated() {
    super.awaitTerminated();
    if (finished.compareAndSet(false, true)) {
      // post status
      historyClient.post(getStatus());
    }
  }

  @Override
  public void awaitTerminated(long time, TimeUnit timeUnit) throws TimeoutException {
    // When this throws TimeoutException the post is skipped and the flag stays false, so a later
    // untimed awaitTerminated, as the sampling endpoints call after stopping a timed-out job,
    // still posts the status.
    super.awaitTerminated(time, timeUnit);
    if (finished.compareAndSet(false, true)) {
      // post status
      historyClient.post(getStatus());
    }
  }
}
