/*
 * Wraps a StageCallback and forwards every emit, error and stage event to the delegate while
 * keeping its own record. Non-signal emits and errors are stored per stage in collectedOutput.
 * Emits flagged isLast, other than endOfBatch, are counted, optionally kept in outputDocuments,
 * and tallied in a private MetricRegistry. The future completes when an endOfBatch signal arrives
 * on the last emit, and fails on an error whose context sets throwOnError, so a caller waiting on
 * it learns when the batch ends. Stage events also go to the EventBus, and getPipelineStats
 * summarizes the registry with the stored stage list.
 */
package com.ixsadex.apollo.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.SettableFuture;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.common.models.HistoryEvent;
import com.ixsadex.apollo.common.pipeline.FiniteListFactory;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.util.StringUtils;
import com.ixsadex.apollo.pipeline.impl.DelegatingStageCallback;
import com.ixsadex.apollo.pipeline.index.PipelineStatsUtils;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WrappedDelegatingStageCallback extends DelegatingStageCallback<PipelineDocument> {

  private static final Logger LOG = LoggerFactory.getLogger(WrappedDelegatingStageCallback.class);

  /**
   * Each instance has its own registry and only this class's callbacks write to it.
   * getMetricRegistry returns it and getPipelineStats summarizes it.
   */
  private final MetricRegistry registry = new MetricRegistry();
  private final SettableFuture<Void> future;
  private final List<PipelineDocument> outputDocuments;
  private final EventBus eventBus;
  private final boolean collectDocs;
  private String instanceOriginMessage = null;

  private List<String> pipelineStages = new LinkedList<>();
  private List<HistoryEvent> events = new LinkedList<>();
  private final FiniteListFactory finiteListFactory;

  public Map<String, List<IndexPipelineClientResource.ContextAndDoc>> getCollectedOutput() {
    return collectedOutput;
  }

  /**
   * Maps stage id to collected entries and iterates in the order stages first reported. Each list
   * is built by finiteListFactory.
   */
  private final Map<String, List<IndexPipelineClientResource.ContextAndDoc>> collectedOutput = new LinkedHashMap<>();
  /**
   * Guards both the check-and-create and the append on collectedOutput.
   */
  private final Object lock = new Object();

  /**
   * Creates the stage's list before the commit check, so a stage that only passed a lone commit
   * command still appears with an empty list. Otherwise it adds an entry holding an
   * ImmutableMap.copyOf snapshot of the context (which rejects null keys or values), a new
   * PipelineDocument built from the message, and the throwable's message when one is given.
   */
  private void onErrorOrComplete(PipelineDocument message, String stageId, Context context, StageConfig stageConfig, Throwable e) {

    synchronized (lock) {
      if (!collectedOutput.containsKey(stageId)) {
        collectedOutput.put(stageId, finiteListFactory.<IndexPipelineClientResource.ContextAndDoc>newInstanceContextDocListType());
      }
    }

    // a document carrying only a commit command is not collected
    if (null != message.getCommands() && message.getCommands().size() == 1 &&
      "commit".equals(message.getCommands().get(0).getName())) {
      return;
    }

    IndexPipelineClientResource.ContextAndDoc stageAndDoc = new IndexPipelineClientResource.ContextAndDoc();
    stageAndDoc.context = ImmutableMap.copyOf(context);
    stageAndDoc.doc = new PipelineDocument(message);
    if (e!= null) {
      stageAndDoc.error = e.getMessage();
    }

    synchronized (lock) {
      List<IndexPipelineClientResource.ContextAndDoc> collectedDocs = collectedOutput.get(stageId);
      collectedDocs.add(stageAndDoc);
    }
  }

  public void setInstanceOriginMessage(String instanceOriginMessage) {
    // Replaces the stored value only while it is null or empty, so the first non-empty value
    // sticks. For example, null, then "a", then "b" leaves "a". The value is used only in trace
    // logs.
    if (StringUtils.isEmpty(this.instanceOriginMessage)) {
      this.instanceOriginMessage = instanceOriginMessage;
    }
  }

  private long countOfDocuments = 0;

  public WrappedDelegatingStageCallback(
    StageCallback<PipelineDocument> callback,
    List<PipelineDocument> outputDocuments,
    EventBus eventBus,
    SettableFuture<Void> future,
    boolean collectDocs, FiniteListFactory finiteListFactory) {

    super(callback);
    this.outputDocuments = outputDocuments;
    this.eventBus = eventBus;
    this.future = future;
    this.collectDocs = collectDocs;
    this.finiteListFactory = finiteListFactory;
  }

  public MetricRegistry getMetricRegistry() {
    return registry;
  }

  public void setPipelineStages(List<String> pipelineStages) {
    this.pipelineStages.clear();
    if (pipelineStages != null) {
      this.pipelineStages.addAll(pipelineStages);
    }
  }

  @Override
  public void onStageEmit(PipelineDocument message,
                          Context context,
                          String stageId,
                          StageConfig stageConfig,
                          boolean isLast) {

    LOG.trace("Pipeline Stage onStageEmit doc={}, context={}, stageId={}, stageConfig={} ,isLast={}, instanceOriginMessage={}",
      message, context, stageId, stageConfig, isLast, instanceOriginMessage);

    super.onStageEmit(message, context, stageId, stageConfig, isLast);
    // Signal contexts are not collected per stage, so only real documents reach onErrorOrComplete.
    if(!context.isSignal()) {
      onErrorOrComplete(message, stageId, context, stageConfig, null);
    }
    if (isLast) {
      // On the last emit, an endOfBatch signal completes the future and is not counted. Any other
      // last emit, including other signals, counts as a finished document. Example: two documents
      // and then endOfBatch leave the last stage, giving countOfDocuments 2 and pipeline.out 2,
      // after which the future is set.
      if (context.isSignal("endOfBatch")) {

        LOG.trace("Pipeline Stage onStageEmit EndBatchSignal recceived for " +
          "doc={}, context={}, stageId={}, stageConfig={} ,isLast={}, instanceOriginMessage={}",
          message, context, stageId, stageConfig, isLast, instanceOriginMessage);

        future.set(null);
      } else {
        if (collectDocs) {
          LOG.trace("Pipeline Stage onStageEmit collecting doc={}, context={}, stageId={}, stageConfig={} ,isLast={}, instanceOriginMessage={}",
            message, context, stageId, stageConfig, isLast, instanceOriginMessage);

          outputDocuments.add(message);
        } else {

          LOG.trace("Pipeline Stage onStageEmit not collecting doc={}, context={}, stageId={}, stageConfig={} ,isLast={}, instanceOriginMessage={}",
            message, context, stageId, stageConfig, isLast, instanceOriginMessage);

        }
        ++countOfDocuments;
        LOG.trace("Pipeline Stage onStageEmit countOfDocuments={}, doc={}, context={}, stageId={}, stageConfig={} ,isLast={}, instanceOriginMessage={}",
          countOfDocuments, message, context, stageId, stageConfig, isLast, instanceOriginMessage);
        registry.counter("pipeline.complete").inc();
        registry.counter("pipeline.out").inc();
      }
    }
    // The counter name joins type and id, so type T and stage s1 give
    // stage.T::s1.status.processed. Emits with no config, message or document id are not counted
    // here.
    if (stageConfig != null && message != null && message.getId() != null) {
      registry.counter("stage." + stageConfig.getType() + "::" + stageId + ".status.processed").inc();
    }
  }

  @Override
  public void onStageError(
    PipelineDocument message,
    Context context,
    String stageId,
    StageConfig stageConfig,
    Throwable t) {
    // This method dereferences stageConfig and t without null checks, so both must be non-null.
    registry.counter("stage." + stageConfig.getType() + "::" + stageId + ".status.errors").inc();
    LOG.trace("Pipeline Stage onStageError doc={}, context={}, stageId={}, stageConfig={} ,tcause={}, tmessage={}, instanceOriginMessage={}",
      message, context, stageId, stageConfig, t.getCause(), t.getMessage(), instanceOriginMessage);
    super.onStageError(message, context, stageId, stageConfig, t);
    if(!context.isSignal()) {
      onErrorOrComplete(message, stageId, context, stageConfig, t);
    }
    // throwOnError defaults to false, so by default an error is only counted and recorded and the
    // future stays pending.
    if(context.getBoolean("throwOnError", false)) {
      future.setException(t);
    }
  }

  @Override
  public void onStageEvent(Object event) {
    LOG.trace("Pipeline Stage onStageEvent event={}, instanceOriginMessage={}",
      event, instanceOriginMessage);
    super.onStageEvent(event);
    eventBus.post(event);
  }

  public Map<String, Object> getPipelineStats() {
    return PipelineStatsUtils.extractPipelineStats(registry, pipelineStages, events);
  }

  public long getCountOfDocuments() {
    return countOfDocuments;
  }

  public List<PipelineDocument> getOutputDocuments() {
    return outputDocuments;
  }
}
