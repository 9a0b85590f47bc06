package com.ixsadex.apollo.startup;

/**
 * Tracks which startup dependencies are available. Components announce themselves (or the
 * resources they own) with {@link #isReady(Object)}, and whatever waits on them is released.
 */
public interface DependencyManager {

  /**
   * Marks the given object as ready.
   */
  void isReady(Object dependency);
}
