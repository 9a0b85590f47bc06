package com.ixsadex.apollo.common.util;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map from names to lists of values, with typed access to the values. Borrowed form (owner:
 * apollo.common); its only user is the parser context.
 */
public interface Context extends Map<String, List<Object>> {

  /** The values of the key converted to the class, or null when the key is absent. */
  <T> List<T> get(String key, Class<T> clazz);

  /** The first value of the key converted to the class, or null. */
  <T> T getFirst(String key, Class<T> clazz);

  <T> T getFirstOrDefault(String key, T def, Class<T> clazz);

  /** Adds a value to the values of the key. */
  void add(String key, Object value);

  /** Replaces the values of the key with the one value. */
  void putSingle(String key, Object value);

  /** One entry per value. */
  Set<Map.Entry<String, Object>> flatEntrySet();
}
