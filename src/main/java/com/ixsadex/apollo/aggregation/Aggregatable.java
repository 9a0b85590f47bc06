package com.ixsadex.apollo.aggregation;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * A document that aggregation functions read and write: named fields, each holding a list of
 * values. Mutators return this object so calls can be chained.
 */
public interface Aggregatable extends Serializable {

  /** Values of a field; empty when the field is absent. */
  List<Object> getFieldValues(String field);

  /** First value of a field, or null. */
  Object getFirstFieldValue(String field);

  Aggregatable removeFields(String field);

  /** Replaces the values of a field with one value. */
  Aggregatable setField(String field, Object value);

  /** Replaces the values of a field. */
  Aggregatable setFields(String field, Collection<?> values);

  /** Appends a value to a field. */
  Aggregatable addField(String field, Object value);

  /** Appends values to a field. */
  Aggregatable addFields(String field, Collection<?> values);

  /** Removes all fields. */
  Aggregatable clear();

  Set<String> getFieldNames();
}
