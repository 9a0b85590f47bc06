package com.ixsadex.apollo.pipeline;

/**
 * Told about what each stage emits, each error a stage raises and other pipeline events.
 * isLast is true when the emitting stage is the last of the pipeline.
 */
public interface StageCallback<M> {
  void onStageEmit(M message, Context context, String stageId, StageConfig stageConfig, boolean isLast);

  void onStageError(M message, Context context, String stageId, StageConfig stageConfig, Throwable t);

  void onStageEvent(Object event);
}
