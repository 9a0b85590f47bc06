/*
 * Records a copy of each non-signal document that a pipeline stage emits or fails on, grouped by
 * stage id, along with a snapshot of its context and any error message. onStageEmit and
 * onStageError both skip signal contexts and pass the rest to onErrorOrComplete, which creates the
 * stage's list on first use and appends the entry. One lock guards every change to the map and its
 * lists, so stages calling back on different threads can share an instance.
 */
package com.ixsadex.apollo.pipeline;

import com.google.common.collect.ImmutableMap;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugCollectingStageCallback implements StageCallback<PipelineDocument> {

  private static final Logger LOG = LoggerFactory.getLogger(DebugCollectingStageCallback.class);

  /**
   * Stage ids are kept in the order they first reported; each list holds that stage's entries in
   * the order they were appended.
   */
  private final Map<String, List<IndexPipelineClientResource.ContextAndDoc>> collectedOutput = new LinkedHashMap<>();

  private final Object lock = new Object();

  public DebugCollectingStageCallback() {
  }

  public Map<String, List<IndexPipelineClientResource.ContextAndDoc>> getCollectedOutput() {
    return collectedOutput;
  }

  /**
   * The record is built between two locked sections, so copying the context and document happens
   * unlocked. The list fetched in the second section exists because the first one created it, and
   * no shown code removes keys.
   */
  private void onErrorOrComplete(PipelineDocument message, String stageId, Context context, StageConfig stageConfig, Throwable error) {
    synchronized (lock) {
      if (!collectedOutput.containsKey(stageId)) {
        collectedOutput.put(stageId, new ArrayList<>());
      }
    }

    IndexPipelineClientResource.ContextAndDoc stageAndDoc = new IndexPipelineClientResource.ContextAndDoc();
    // Copies the context into an immutable map rather than keeping the caller's map.
    stageAndDoc.context = ImmutableMap.copyOf(context);
    stageAndDoc.doc = new PipelineDocument(message);

    if (error != null) {
      stageAndDoc.error = error.getMessage();
    }

    synchronized (lock) {
      List<IndexPipelineClientResource.ContextAndDoc> collectedDocs = collectedOutput.get(stageId);
      collectedDocs.add(stageAndDoc);
    }
  }

  /**
   * Stage events are ignored; only emits and errors are recorded.
   */
  @Override
  public void onStageEvent(Object event) {

  }

  @Override
  public void onStageEmit(PipelineDocument message, Context context, String stageId, StageConfig stageConfig, boolean isLast) {
    // Signal contexts never reach the collected output.
    if (!context.isSignal()) {
      onErrorOrComplete(message, stageId, context, stageConfig, null);
    }
  }

  @Override
  public void onStageError(PipelineDocument message, Context context, String stageId, StageConfig stageConfig, Throwable error) {
    if (!context.isSignal()) {
      onErrorOrComplete(message, stageId, context, stageConfig, error);
    }
  }
}
