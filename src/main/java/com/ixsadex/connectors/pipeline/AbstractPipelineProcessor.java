/*
 * Base for document processors that run each document through a shared preamble before a
 * subclass's doProcess. A document arrives either with a batch id and data source, from which a
 * fresh context is built, or with a context directly. It is then optionally remapped by the
 * initial field mapping stored in the context, stamped with data-source fields by
 * PipelineUtils.applyContext, and handed on. start, finish and close keep simple lifecycle flags
 * and timestamps, and a commit at finish goes through the same process path as a new commit
 * document. Each instance owns its own ConnectorMetrics and ConnectorEvents.
 */
package com.ixsadex.connectors.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.index.stages.util.FieldMappingStageProcessor;
import com.ixsadex.apollo.pipeline.util.IndexStageUtil;
import com.ixsadex.connectors.events.ConnectorEvents;
import com.ixsadex.connectors.metrics.ConnectorMetrics;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.utils.RandomId;
import com.ixsadex.util.function.TriFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines common API to perform data processing and manage the lifecycle of the underlying {@link PipelineDocument}
 * data processor.
 */
public abstract class AbstractPipelineProcessor implements PipelineProcessor {

  private static final Logger LOG = LoggerFactory.getLogger(PipelineProcessor.class);

  protected boolean started = false;

  protected long startTime = -1;

  protected long finishTime = -1;

  protected boolean closed = false;

  private String oid = RandomId.create();

  protected ConnectorMetrics metrics;

  protected ConnectorEvents events;

  private final FieldMappingStageProcessor processor = new FieldMappingStageProcessor();

  private final ConfigurationComponent configurationComponent;

  public AbstractPipelineProcessor(MetricRegistry metricRegistry, ConfigurationComponent configurationComponent) {
    LOG.info("Creating new PipelineProcessor instance");
    this.metrics = new ConnectorMetrics(metricRegistry);
    this.events = new ConnectorEvents();
    this.configurationComponent = configurationComponent;
  }

  public String getId() {
    return toString();
  }

  @Override
public void process(PipelineDocument document, String batchId, DataSource ds) throws Exception {
    Context context = PipelineUtils.getRemotePipelineContext(batchId, ds);
    LOG.debug("Created remote pipeline context");
    process(document, context);
  }

  @Override
  public void process(PipelineDocument document, Context context) throws Exception {
    context = context.newChildContext();
    // Present only when the data source had an initial field mapping, which PipelineUtils stores
    // under this key; otherwise the mapping step is skipped and no timer is started.
    FieldMappingConfig fieldMappingConfig = (FieldMappingConfig) context.get(INITIAL_MAPPING_STAGE);
    if (fieldMappingConfig != null) {
      Timer.Context timerCtx = metrics.timer("process").time();
      Throwable processThrowable = null;
      try {
        // Template keys are rendered with dots turned into underscores, so a key like "a.b"
        // becomes "a_b".
        TriFunction<String,PipelineDocument,Context,String> triFunction = (ruleTarget, doc, ctx) -> IndexStageUtil.renderTemplate(ruleTarget, doc, ctx, key -> escapeKey(key));
        document = processor.mappingProcess(document, context, fieldMappingConfig, triFunction);
      } catch (Throwable t) {
        processThrowable = t;
      } finally {
        timerCtx.stop();
      }
      if (processThrowable != null) {
        metrics.meter("error").mark();
        LOG.warn("Initial field mapping failed; document continues without mapping", processThrowable);
      }
    }
    // Context stamping is on unless the context sets this property to false.
    if (context.getBoolean(APPLY_CONTEXT_PROPERTY, true)) {
      PipelineUtils.applyContext(document, context);
    }
    doProcess(document, context);
  }

  private String escapeKey(String key) {
    return key.replace('.', '_');
  }

  protected abstract void doProcess(PipelineDocument doc, Context context) throws Exception;

  @Override
  public void start(Context context) throws Exception {
    started = true;
    startTime = System.currentTimeMillis();
    finishTime = -1;
  }

  @Override
  public void finish() {}

  /**
   * With commit true, a new commit document goes through process, and so through doProcess, before
   * finish() runs; with false, only finish() runs.
   */
  @Override
  public void finish(boolean commit, Context context) throws Exception {
    if (commit) {
      PipelineDocument c = PipelineDocument.newCommit();
      process(c, context);
    }
    finish();
  }

  @Override
  public void close() throws Exception {
    if (closed) {
      return;
    }
    closed = true;
  }

  public boolean isStarted() {
    return started;
  }

  public boolean isClosed() {
    return closed;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getFinishTime() {
    return finishTime;
  }

  public ConnectorMetrics getMetrics() {
    return metrics;
  }

  public ConnectorEvents getEvents() {
    return events;
  }
}
