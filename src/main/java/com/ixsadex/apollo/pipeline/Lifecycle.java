package com.ixsadex.apollo.pipeline;

/**
 * Something that is started before use and stopped afterwards.
 */
public interface Lifecycle {
  void start();

  void stop();
}
