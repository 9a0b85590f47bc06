package com.ixsadex.apollo.pipeline;

import java.util.Set;

/**
 * Builds stages by their type name.
 */
public interface StageFactory<M> {
  Stage<M, ? extends StageConfig> createStage(String type, StageAssistFactoryParams params);

  Set<String> getStageTypes();

  /**
   * The configuration class of a stage type. Factories that only hold assisted factories do not
   * know it.
   */
  default Class<? extends StageConfig> getConfigClass(String type) {
    throw new UnsupportedOperationException(getClass().getSimpleName() + " cannot resolve the config class of stage type " + type);
  }
}
