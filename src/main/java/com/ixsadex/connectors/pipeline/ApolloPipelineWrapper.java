/*
 * Processor that hands each document to a StreamingIndexer, using the pipeline and collection
 * names from the context. Each wrapper creates its own MetricRegistry, which its indexer shares
 * through the inherited metrics. start passes those names to the indexer, and close stops it.
 */
package com.ixsadex.connectors.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.pipeline.Context;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class ApolloPipelineWrapper extends AbstractPipelineProcessor {

  private static final Logger LOG = LoggerFactory.getLogger(ApolloPipelineWrapper.class);

  private static final String PIPELINE_ID = "pipelineId";

  private StreamingIndexer streamingIndexer;

  @Inject
  public ApolloPipelineWrapper(ClientComponent clientComponent, ConfigurationComponent configurationComponent) {
    super(new MetricRegistry(), configurationComponent);
    LOG.info("Creating new ApolloPipelineWrapper instance");
    this.streamingIndexer = new StreamingIndexer(clientComponent, metrics);
  }

  @Override
  protected void doProcess(PipelineDocument doc, Context ctx) throws Exception {
    LOG.debug("Processing document: [{}], ApolloPipelineWrapper: [{}]", doc.getId(), this);

    // A context without a "pipeline" value is rejected here, before anything reaches the indexer.
    String pipelineId = ctx.getString("pipeline");
    if (pipelineId == null) {
      throw new Exception("Missing pipelineId parameter");
    }

    // The pipeline id stays in the logging MDC only while the put runs. The finally removes it
    // even when put throws, so it does not leak onto later log lines on this thread.
    MDC.put("pipelineId", pipelineId);
    try {
      streamingIndexer.put(doc);
    } finally {
      MDC.remove(PIPELINE_ID);
    }
  }

  private void onError(PipelineDocument doc, Exception e) {
    metrics.counter("pipeline.errors").inc();
    events.add("pipeline", "error", e, "docId", doc.getId());
  }

  @Override
  public void start(Context ctx) throws Exception {
    super.start(ctx);
    streamingIndexer.start(ctx.getString("pipeline"), ctx.getString("collection"));
  }

  @Override
  public void finish() {
    super.finish();
  }

  @Override
  public void finish(boolean commit, Context context) throws Exception {
    super.finish(commit, context);
  }

  @Override
  public void close() throws Exception {
    // The base close still runs if stopping the indexer throws.
    try {
      streamingIndexer.stop();
    } finally {
      super.close();
    }
  }

}
