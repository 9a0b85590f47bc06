package com.ixsadex.connectors.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.connectors.events.ConnectorEvents;
import com.ixsadex.connectors.metrics.ConnectorMetrics;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectorsCallback implements StageCallback<PipelineDocument> {

  private static final Logger LOG = LoggerFactory.getLogger(ConnectorsCallback.class);

  private ConnectorMetrics registry;

  private ConnectorEvents events;

  private String dsId;

  /**
   * The metrics and events created here are private to this callback and are not seen by any
   * processor.
   */
  public ConnectorsCallback(String dsId) {
    this.dsId = dsId;
    this.registry = new ConnectorMetrics(new MetricRegistry());
    this.events = new ConnectorEvents();
  }

  public ConnectorsCallback(String dsId, ConnectorMetrics registry, ConnectorEvents events) {
    this.dsId = dsId;
    this.registry = registry;
    this.events = events;
  }

  @Override
  public void onStageEmit(PipelineDocument message, Context context, String stageId, StageConfig stageConfig, boolean isLast) {
    // Only the last stage counts a completed document. End-of-batch signals are not counted.
    if (isLast) {
      if (context.isSignal("endOfBatch")) {
        LOG.debug("Received end of batch signal");
        // TODO - Will this be signaled once (end) or multiple times (possible each stage?) - We should only mark completed once
      } else {
        registry.counter("pipeline.complete").inc();
      }
    }
    if (stageConfig != null && message != null && message.getId() != null) {
      // For example, type "tika" and stage id "t1" give "stage.tika::t1.status.processed".
      // ConnectorMetrics then records "stage.tika::t1" as a pipeline stage.
      registry.counter("stage." + stageConfig.getType() + "::" + stageId + ".status.processed").inc();
    }
  }

  @Override
  public void onStageError(PipelineDocument message, Context context, String stageId, StageConfig stageConfig, Throwable t) {
    // Unlike onStageEmit, nothing is null-checked here, so stageConfig and message must be
    // non-null.
    registry.counter("stage." + stageConfig.getType() + "::" + stageId + ".status.errors").inc();
    events.add(stageConfig.getType(), "error", t, "docId", message.getId());
    LOG.warn("Error in " + stageConfig.getType() + ", docId=" + message.getId(), t);
  }

  public void onStageEvent(Object event) {
  }

  /** The metrics the job's pipeline stats are read from. */
  public ConnectorMetrics getMetricRegistry() {
    return registry;
  }

  /** Records an event of a stage (or of the fetcher) in the job's events. */
  public void addEvent(String type, String state, Map<String, Object> details, Throwable t) {
    events.add(type, state, details, t);
  }

  /** The job's events, in the order they were added. */
  public ConnectorEvents getHistory() {
    return events;
  }
}
