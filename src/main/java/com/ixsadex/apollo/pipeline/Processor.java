package com.ixsadex.apollo.pipeline;

/**
 * Takes messages and signals and sends its output on.
 */
public interface Processor<M> {
  void init();

  void process(M message, Context context, StageOutput<M> output) throws Exception;

  void handleSignal(String signal, String value, Context context);
}
