package com.ixsadex.apollo.pipeline;

/**
 * Where a stage sends the messages it produces; normally the next stage of the pipeline.
 */
public interface StageOutput<M> {
  void send(M message, Context context);
}
