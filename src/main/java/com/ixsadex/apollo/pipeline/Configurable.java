package com.ixsadex.apollo.pipeline;

import com.google.common.reflect.TypeToken;

/**
 * Something that runs with a configuration of type C.
 */
public interface Configurable<C extends StageConfig> {
  C getConfiguration();

  /**
   * The configuration class, by default the type argument C of the implementing class.
   */
  @SuppressWarnings("unchecked")
  default Class<C> getStageConfigClass() {
    return (Class<C>) TypeToken.of(getClass()).resolveType(Configurable.class.getTypeParameters()[0]).getRawType();
  }
}
