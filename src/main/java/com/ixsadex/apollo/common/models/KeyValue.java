/*
 * Immutable, serializable string pair with conversions between a map and a list of pairs.
 * toKeyValues follows the map's iteration order, and toMap builds an insertion-ordered map, so a
 * round trip keeps order when the source map is ordered.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** A string key and value, the list form of a string map in configurations. */
public class KeyValue implements Serializable {
  private static final long serialVersionUID = 1L;

  @JsonProperty("key")
  public final String key;
  @JsonProperty("value")
  public final String value;

  @JsonCreator
  public KeyValue(@JsonProperty("key") String key, @JsonProperty("value") String value) {
    this.key = key;
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  public String getValue() {
    return value;
  }

  public static List<KeyValue> toKeyValues(Map<String, String> map) {
    List<KeyValue> result = new ArrayList<>();
    if (map != null) {
      // A null map gives an empty list, never null.
      map.forEach((k, v) -> result.add(new KeyValue(k, v)));
    }
    return result;
  }

  /** Later entries win over earlier ones with the same key. */
  public static Map<String, String> toMap(List<KeyValue> keyValues) {
    // LinkedHashMap keeps each key at its first position while a later duplicate replaces the
    // value, e.g. [a=1, b=2, a=3] gives {a=3, b=2}.
    Map<String, String> result = new LinkedHashMap<>();
    if (keyValues != null) {
      // Elements must not be null, since each one's key is read directly.
      for (KeyValue kv : keyValues) {
        result.put(kv.key, kv.value);
      }
    }
    return result;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof KeyValue)) return false;
    KeyValue keyValue = (KeyValue) o;
    // Both key and value must match, with null equal to null.
    return Objects.equals(key, keyValue.key) && Objects.equals(value, keyValue.value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(key, value);
  }

  @Override
  public String toString() {
    return key + "=" + value;
  }
}
