package com.ixsadex.apollo.pipeline;

/**
 * The typed getters of the first context API. New code uses
 * {@link PropertyContext#getProperty(String, Class)}.
 */
public interface DeprecatedContext extends PipelineContext {
  DeprecatedContext set(String key, Object value);

  Integer getInt(String key);

  Integer getInt(String key, int def);

  Long getLong(String key);

  Long getLong(String key, long def);

  Double getDouble(String key);

  Double getDouble(String key, double def);

  Boolean getBoolean(String key);

  Boolean getBoolean(String key, boolean def);

  String getString(String key);

  String getString(String key, String def);
}
