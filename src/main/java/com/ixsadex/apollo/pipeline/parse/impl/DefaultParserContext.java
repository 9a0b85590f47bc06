/*
 * Stores parser context values as a list per key in a LinkedHashMap, so keys keep the order they
 * were first added. Writers append with add, addAll or addFirst, or replace a key's values with
 * putSingle. The typed getters run each stored value through convert without changing what is
 * stored.
 */
package com.ixsadex.apollo.pipeline.parse.impl;

import com.ixsadex.apollo.pipeline.parse.api.ParserContext;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

/**
 * A parser context kept in memory, in insertion order. Values are converted on typed reads:
 * numbers between number classes, strings to numbers and booleans, anything to a string.
 */
public class DefaultParserContext extends LinkedHashMap<String, List<Object>> implements ParserContext {
  private static final long serialVersionUID = 1L;

  public DefaultParserContext() {
  }

  /**
   * An independent copy of the context: the value lists are copied too.
   */
  public static ParserContext copyOf(ParserContext context) {
    DefaultParserContext copy = new DefaultParserContext();
    for (Map.Entry<String, List<Object>> entry : context.entrySet()) {
      // Copies each list so appending to the copy leaves the source unchanged; the values
      // themselves are shared.
      copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
    }
    return copy;
  }

  @Override
  public <T> List<T> get(String key, Class<T> clazz) {
    List<Object> values = get(key);
    // An absent key gives null rather than an empty list, while a present key with an empty list
    // gives an empty list.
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
    // A stored null as the first value also yields the default.
    return value == null ? def : value;
  }

  @Override
  public void add(String key, Object value) {
    computeIfAbsent(key, k -> new ArrayList<>()).add(value);
  }

  @Override
  public void putSingle(String key, Object value) {
    List<Object> values = new ArrayList<>(1);
    // A null value leaves an empty list, so the key is present but getFirst returns null.
    if (value != null) {
      values.add(value);
    }
    put(key, values);
  }

  @Override
  public Object getFirst(String key) {
    List<Object> values = get(key);
    return values == null || values.isEmpty() ? null : values.get(0);
  }

  @Override
  public void addAll(String key, Object... values) {
    addAll(key, java.util.Arrays.asList(values));
  }

  @Override
  public void addAll(String key, List<Object> values) {
    computeIfAbsent(key, k -> new ArrayList<>()).addAll(values);
  }

  @Override
  public void addFirst(String key, Object value) {
    // Inserts at the front and shifts earlier values back, so getFirst then returns this value.
    computeIfAbsent(key, k -> new ArrayList<>()).add(0, value);
  }

  /** Same keys, and for each key the same values in any order. */
  @Override
  public boolean equalsIgnoreValueOrder(javax.ws.rs.core.MultivaluedMap<String, Object> other) {
    if (other == null || !keySet().equals(other.keySet())) {
      return false;
    }
    for (Map.Entry<String, List<Object>> entry : entrySet()) {
      List<Object> theirs = other.get(entry.getKey());
      // isEqualCollection compares how often each value occurs, so [a, a, b] and [a, b, b] differ.
      if (theirs == null || !CollectionUtils.isEqualCollection(theirs, entry.getValue())) {
        return false;
      }
    }
    return true;
  }

  @Override
  public Set<Map.Entry<String, Object>> flatEntrySet() {
    Set<Map.Entry<String, Object>> entries = new LinkedHashSet<>();
    // Entries compare by key and value, so a key holding [1, 1] yields one entry, not two.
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
    // Only a String converts to Boolean, and Boolean.valueOf gives true only for "true" in any
    // case, so "yes" and "1" give false. Any other value, such as the Integer 1, falls through and
    // ends in ClassCastException.
    if (clazz == Boolean.class && value instanceof String) {
      return (T) Boolean.valueOf((String) value);
    }
    Number number;
    if (value instanceof Number) {
      number = (Number) value;
    } else if (value instanceof String) {
      String text = ((String) value).trim();
      // Trying Long first keeps every digit of a long such as 9007199254740993, which a double
      // would round. A text such as "1e3" fails here and becomes 1000 through the double.
      if (clazz == Long.class) {
        try {
          return (T) Long.valueOf(text);
        } catch (NumberFormatException e) {
          // not a plain long; read it as a double below
        }
      }
      // A text that is no number at all throws NumberFormatException here.
      number = Double.valueOf(text);
    } else {
      throw new ClassCastException("Cannot convert " + value.getClass().getName() + " to " + clazz.getName());
    }
    if (clazz == Integer.class) {
      // Conversion to Integer truncates toward zero, e.g. the string "3.7" gives 3.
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
