package com.ixsadex.connectors.mock;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.StageConfig;

/**
 * A stage callback for tests that counts in its own registry: "pipeline.complete" per document
 * that leaves the last stage, "stage.{stageId}.emitted" per stage output, "pipeline.errors" and
 * "stage.{stageId}.errors" per failure, "pipeline.events" per event.
 */
public class MockStageCallback implements StageCallback<PipelineDocument> {

  private final MetricRegistry metricRegistry = new MetricRegistry();

  public MetricRegistry getMetricRegistry() {
    return metricRegistry;
  }

  @Override
  public void onStageEmit(PipelineDocument message, Context context, String stageId, StageConfig stageConfig, boolean isLast) {
    metricRegistry.counter("stage." + stageId + ".emitted").inc();
    if (isLast) {
      metricRegistry.counter("pipeline.complete").inc();
    }
  }

  @Override
  public void onStageError(PipelineDocument message, Context context, String stageId, StageConfig stageConfig, Throwable t) {
    metricRegistry.counter("pipeline.errors").inc();
    metricRegistry.counter("stage." + stageId + ".errors").inc();
  }

  @Override
  public void onStageEvent(Object event) {
    metricRegistry.counter("pipeline.events").inc();
  }
}
