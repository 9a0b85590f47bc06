package com.ixsadex.apollo.pipeline.parse.impl;

import com.ixsadex.apollo.pipeline.parse.api.ParserContext;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.AbstractMultivaluedMap;

/**
 * A parser context kept in memory, in insertion order. Values are converted on typed reads:
 * numbers between number classes, strings to numbers and booleans, anything to a string.
 */
public class DefaultParserContext extends AbstractMultivaluedMap<String, Object> implements ParserContext {
  private static final long serialVersionUID = 1L;

  public DefaultParserContext() {
    super(new LinkedHashMap<>());
  }

  /**
   * An independent copy of the context: the value lists are copied too.
   */
  public static ParserContext copyOf(ParserContext context) {
    DefaultParserContext copy = new DefaultParserContext();
    for (Map.Entry<String, List<Object>> entry : context.entrySet()) {
      copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
    }
    return copy;
  }

  @Override
  public <T> List<T> get(String key, Class<T> clazz) {
    List<Object> values = get(key);
    if (values == null) {
      return null;
    }
    List<T> converted = new ArrayList<>(values.size());
    for (Object value : values) {
      converted.add(convert(value, clazz));
    }
    return converted;
  }

  @Override
  public <T> T getFirst(String key, Class<T> clazz) {
    List<Object> values = get(key);
    if (values == null || values.isEmpty()) {
      return null;
    }
    return convert(values.get(0), clazz);
  }

  @Override
  public <T> T getFirstOrDefault(String key, T def, Class<T> clazz) {
    T value = getFirst(key, clazz);
    return value == null ? def : value;
  }

  @Override
  public Set<Map.Entry<String, Object>> flatEntrySet() {
    Set<Map.Entry<String, Object>> entries = new LinkedHashSet<>();
    forEach((key, values) -> values.forEach(value -> entries.add(new AbstractMap.SimpleImmutableEntry<>(key, value))));
    return entries;
  }

  @SuppressWarnings("unchecked")
  static <T> T convert(Object value, Class<T> clazz) {
    if (value == null || clazz.isInstance(value)) {
      return (T) value;
    }
    if (clazz == String.class) {
      return (T) String.valueOf(value);
    }
    if (clazz == Boolean.class && value instanceof String) {
      return (T) Boolean.valueOf((String) value);
    }
    Number number;
    if (value instanceof Number) {
      number = (Number) value;
    } else if (value instanceof String) {
      number = Double.valueOf(((String) value).trim());
    } else {
      throw new ClassCastException("Cannot convert " + value.getClass().getName() + " to " + clazz.getName());
    }
    if (clazz == Integer.class) {
      return (T) Integer.valueOf(number.intValue());
    } else if (clazz == Long.class) {
      return (T) Long.valueOf(number.longValue());
    } else if (clazz == Double.class) {
      return (T) Double.valueOf(number.doubleValue());
    } else if (clazz == Float.class) {
      return (T) Float.valueOf(number.floatValue());
    }
    throw new ClassCastException("Cannot convert " + value.getClass().getName() + " to " + clazz.getName());
  }
}
