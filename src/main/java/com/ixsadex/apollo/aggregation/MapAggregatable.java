/*
 * Stores a record as an insertion-ordered map from field name to a list of values, so each field
 * may hold several values. setField and setFields replace a field's values, addField and addFields
 * append, creating the list when absent; every mutator returns this for chaining. asMap converts
 * back to a plain map, and equality and hashing follow the stored map.
 */
package com.ixsadex.apollo.aggregation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Aggregatable kept in an insertion-ordered map of field name to value list.
 */
public class MapAggregatable implements Aggregatable {
  private static final long serialVersionUID = 1L;

  private final LinkedHashMap<String, List<Object>> fields = new LinkedHashMap<>();

  public MapAggregatable() {
  }

  /**
   * Takes the entries of a map; collection and array values become multiple values.
   */
  public MapAggregatable(Map<String, Object> map) {
    for (Map.Entry<String, Object> entry : map.entrySet()) {
      Object value = entry.getValue();
      if (value instanceof Collection) {
        setFields(entry.getKey(), (Collection<?>) value);
      } else if (value instanceof Object[]) {
        // An Object[] such as {1, 2} becomes the values [1, 2]; primitive arrays like int[] are
        // not Object[] and are kept as one value.
        setFields(entry.getKey(), java.util.Arrays.asList((Object[]) value));
      } else {
        // A null value is stored as a one-element list holding null.
        setField(entry.getKey(), value);
      }
    }
  }

  @Override
  public List<Object> getFieldValues(String field) {
    List<Object> values = fields.get(field);
    // Returns the stored list itself, so changes by the caller alter the record; an absent field
    // gives an immutable empty list.
    return values == null ? Collections.emptyList() : values;
  }

  @Override
  public Object getFirstFieldValue(String field) {
    List<Object> values = fields.get(field);
    // Null both for an absent field and for a field set to an empty collection.
    return values == null || values.isEmpty() ? null : values.get(0);
  }

  @Override
  public Aggregatable removeFields(String field) {
    fields.remove(field);
    return this;
  }

  @Override
  public Aggregatable setField(String field, Object value) {
    List<Object> values = new ArrayList<>(1);
    values.add(value);
    fields.put(field, values);
    return this;
  }

  @Override
  public Aggregatable setFields(String field, Collection<?> values) {
    // The collection is copied; an empty one leaves the field present with no values.
    fields.put(field, new ArrayList<>(values));
    return this;
  }

  @Override
  public Aggregatable addField(String field, Object value) {
    fields.computeIfAbsent(field, k -> new ArrayList<>(1)).add(value);
    return this;
  }

  @Override
  public Aggregatable addFields(String field, Collection<?> values) {
    fields.computeIfAbsent(field, k -> new ArrayList<>(values.size())).addAll(values);
    return this;
  }

  @Override
  public Aggregatable clear() {
    fields.clear();
    return this;
  }

  @Override
  public Set<String> getFieldNames() {
    // A live view: removing a name from it removes the field.
    return fields.keySet();
  }

  /**
   * A new map of the fields. With unwrapSingleValues, a field with one value maps to that value
   * instead of a one-element list.
   */
  public Map<String, Object> asMap(boolean unwrapSingleValues) {
    Map<String, Object> res = new LinkedHashMap<>();
    for (Map.Entry<String, List<Object>> entry : fields.entrySet()) {
      List<Object> values = entry.getValue();
      if (unwrapSingleValues && values.size() == 1) {
        res.put(entry.getKey(), values.get(0));
      } else {
        // Lists are copied so the returned map shares no lists with this record.
        res.put(entry.getKey(), new ArrayList<>(values));
      }
    }
    return res;
  }

  @Override
  public boolean equals(Object o) {
    // Map equality ignores field order, while value order within each list must match.
    return this == o || (o instanceof MapAggregatable && fields.equals(((MapAggregatable) o).fields));
  }

  @Override
  public int hashCode() {
    return fields.hashCode();
  }

  @Override
  public String toString() {
    return "MapAggregatable" + fields;
  }
}
