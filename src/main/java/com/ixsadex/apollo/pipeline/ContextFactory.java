package com.ixsadex.apollo.pipeline;

/**
 * Hands out new contexts for the messages a stage starts itself.
 */
public interface ContextFactory {
  Context newContext();

  Context newContext(StageCallback<?> callback);
}
