package com.ixsadex.apollo.pipeline;

/**
 * Marks a stage that changes something outside the pipeline (indexes, sends messages, calls
 * services). Simulated runs skip such stages.
 */
public interface WithSideEffects {
  default boolean hasSideEffects() {
    return true;
  }
}
