/*
 * Holds named values in a TreeMap keyed by BytesCharSequence and sorted by name, for lookup by
 * CompoundKeyComparator.
 */
package com.ixsadex.apollo.service.aggregation;

import com.ixsadex.apollo.common.chars.BytesCharSequence;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * Compound key represents a composite key of multiple named
 * values. Used for comparisons and sorting.
 */
public final class CompoundKey implements Serializable {

  public final Map<BytesCharSequence, Object> keys = new TreeMap<>();

  public CompoundKey(Map<?, ?> keys) {
    for (Map.Entry<?,?> e : keys.entrySet()) {
      this.keys.put(BytesCharSequence.of(e.getKey()), e.getValue());
    }
  }

  public CompoundKey(Object ... keysAndValues) {
    // Reads pairs of name then value, and with an odd count the last name has no value and is
    // ignored, e.g. ("a", 1, "b") yields only a=1.
    for (int i=0; i<keysAndValues.length - 1; i+=2) {
      keys.put(BytesCharSequence.of(keysAndValues[i]), keysAndValues[i+1]);
    }
  }

  @Override
  public String toString() {
    return keys.toString();
  }
}
