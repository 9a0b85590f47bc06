package com.ixsadex.apollo.common.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

/**
 * A multi-valued string-keyed context with typed accessors. Typed getters return only the values
 * that are instances of the requested class.
 */
public interface Context extends MultivaluedMap<String, Object> {

  /** The values of the key that are instances of the class; empty when there are none. */
  default <T> List<T> get(String key, Class<T> clazz) {
    List<Object> values = get(key);
    if (values == null || values.isEmpty()) {
      return Collections.emptyList();
    }
    List<T> result = new ArrayList<>(values.size());
    for (Object value : values) {
      if (clazz.isInstance(value)) {
        result.add(clazz.cast(value));
      }
    }
    return result;
  }

  /** The first value of the key if it is an instance of the class, else null. */
  default <T> T getFirst(String key, Class<T> clazz) {
    Object value = getFirst(key);
    return clazz.isInstance(value) ? clazz.cast(value) : null;
  }

  default <T> T getFirstOrDefault(String key, T defaultValue, Class<T> clazz) {
    T value = getFirst(key, clazz);
    return value != null ? value : defaultValue;
  }

  /** The last value of the key, or null. */
  default Object getLast(String key) {
    List<Object> values = get(key);
    return values == null || values.isEmpty() ? null : values.get(values.size() - 1);
  }

  /** One entry per value: a key with three values gives three entries. */
  default Set<Map.Entry<String, Object>> flatEntrySet() {
    Set<Map.Entry<String, Object>> result = new LinkedHashSet<>();
    for (Map.Entry<String, List<Object>> entry : entrySet()) {
      if (entry.getValue() == null) {
        continue;
      }
      for (Object value : entry.getValue()) {
        result.add(new AbstractMap.SimpleImmutableEntry<>(entry.getKey(), value));
      }
    }
    return result;
  }
}
