package com.ixsadex.apollo.pipeline;

import com.google.inject.TypeLiteral;

import java.util.Map;

/**
 * Named properties with typed access. Typed getters return null (or the default) when a property
 * is absent and throw ClassCastException when it holds another type.
 */
public interface PropertyContext extends PipelineContext {
  /**
   * The property as the type the caller expects; a wrong type fails with ClassCastException where
   * the value is used.
   */
  @SuppressWarnings("unchecked")
  default <T> T get(String key) {
    if (this instanceof Map) {
      return (T) ((Map<?, ?>) this).get(key);
    }
    return (T) getProperty(key);
  }

  PropertyContext set(String key, Object value);

  Map<String, Object> getProperties();

  void setProperties(Map<String, Object> props);

  boolean hasProperty(String key);

  Object removeProperty(String key);

  <T> T removeProperty(String key, T def);

  <T> T getProperty(String name, T def);

  <T> T getProperty(String name, Class<T> clazz);

  <T> T getProperty(String name, TypeLiteral<T> type);

  <T> T getProperty(String name, T def, Class<T> clazz);

  <T> T getProperty(String name, T def, TypeLiteral<T> type);
}
