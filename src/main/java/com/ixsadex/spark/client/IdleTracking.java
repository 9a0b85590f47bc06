package com.ixsadex.spark.client;

/**
 * This interface allows keep tracking the idle time
 */
public interface IdleTracking {
  /**
   * The idle time is reported by the implementer. The unit is not fixed by this interface.
   */
  long idleTime();
}
