/*
 * Holds the numeric constraints that the integer and floating point schemas share: bounds,
 * exclusivity flags, a step and a list of allowed values. T is the boxed number type and S is the
 * concrete subclass, so each builder method returns S and calls can be chained on the subclass.
 * SchemaValidator compares all of these values as doubles.
 */
package com.ixsadex.apollo.pipeline.schema;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Schema of a numeric value: bounds (each possibly exclusive), a step and allowed values.
 */
public abstract class BaseNumberType<T extends Number, S extends BaseNumberType<T, S>> extends AnyType<T, S> {
  @JsonProperty("minimum")
  protected T minimum;
  @JsonProperty("exclusiveMinimum")
  protected Boolean exclusiveMinimum;
  @JsonProperty("maximum")
  protected T maximum;
  @JsonProperty("exclusiveMaximum")
  protected Boolean exclusiveMaximum;
  @JsonProperty("multipleOf")
  protected T multipleOf;
  /**
   * Left out of the JSON when empty. An empty list means any value is allowed.
   */
  @JsonProperty("enum")
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  protected List<T> allowedValues = new ArrayList<>();

  public S withMinimum(T minimum, boolean exclusive) {
    that.minimum = minimum;
    // A non-exclusive bound stores null rather than false, so the flag stays unset unless it is
    // true. isExclusiveMinimum reads null as false.
    that.exclusiveMinimum = exclusive ? Boolean.TRUE : null;
    return that;
  }

  public S withMaximum(T maximum, boolean exclusive) {
    that.maximum = maximum;
    that.exclusiveMaximum = exclusive ? Boolean.TRUE : null;
    return that;
  }

  public S withMultipleOf(T multipleOf) {
    that.multipleOf = multipleOf;
    return that;
  }

  /** Adds values to the allowed ones. */
  @SafeVarargs
  public final S withAllowedValues(T... values) {
    // Appends to the list, so repeated calls accumulate values and a repeated value is kept twice.
    that.allowedValues.addAll(Arrays.asList(values));
    return that;
  }

  public T getMinimum() {
    return minimum;
  }

  public boolean isExclusiveMinimum() {
    return Boolean.TRUE.equals(exclusiveMinimum);
  }

  public T getMaximum() {
    return maximum;
  }

  public boolean isExclusiveMaximum() {
    return Boolean.TRUE.equals(exclusiveMaximum);
  }

  public T getMultipleOf() {
    return multipleOf;
  }

  public List<T> getAllowedValues() {
    return allowedValues;
  }
}
