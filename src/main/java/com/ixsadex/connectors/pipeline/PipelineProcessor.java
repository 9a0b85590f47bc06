/*
 * Contract for document processors: the lifecycle calls start, process, finish and close, access
 * to their metrics and events, and the context keys they share.
 */
package com.ixsadex.connectors.pipeline;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.connectors.events.ConnectorEvents;
import com.ixsadex.connectors.metrics.ConnectorMetrics;
import com.ixsadex.connectors.models.DataSource;

public interface PipelineProcessor {

  /**
   * Read by AbstractPipelineProcessor.process, which treats a missing value as true; both
   * PipelineUtils builders set it to true.
   */
  String APPLY_CONTEXT_PROPERTY = "apply_context_property";

  String CALLBACK_PROPERTY = "_callback_";

  String INITIAL_MAPPING_STAGE = "_initial_mapping_stage_";

  String CONNECTOR_JOB_PROPERTY = "connector_job";

  ConnectorMetrics getMetrics();

  ConnectorEvents getEvents();

  void start(Context ctx) throws Exception;

  void finish(boolean commit, Context context) throws Exception;

  void close() throws Exception;

  void finish();

  void process(PipelineDocument document, String batchId, DataSource ds) throws Exception;

  void process(PipelineDocument document, Context context) throws Exception;

  boolean isClosed();
}
