package com.ixsadex.apollo.pipeline;

/**
 * Assisted-inject factory of a stage: Guice supplies the stage's injected dependencies and the
 * caller supplies the per-instance parameters.
 */
public interface StageAssistFactory<M, S extends Stage<M, ?>> {
  S create(StageAssistFactoryParams params);
}
