package com.ixsadex.apollo.pipeline;

/**
 * The older name of a pipeline context: a bag of named properties. {@link Context} is one.
 */
public interface PipelineContext {
  Object getProperty(String name);

  void setProperty(String key, Object value);
}
