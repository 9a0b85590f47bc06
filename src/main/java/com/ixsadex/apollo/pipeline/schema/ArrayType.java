/*
 * Describes a JSON schema array: one schema that every item follows, plus optional bounds on the
 * item count and an optional uniqueness flag, each written under its JSON schema key. The static
 * factories fix the type parameter T from the kind of item schema they are given. The builder
 * methods set one constraint and return the same instance, so calls can be chained. A null bound
 * means no constraint, and SchemaValidator reads the bounds through the getters.
 */
package com.ixsadex.apollo.pipeline.schema;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

/**
 * Schema of a list or set whose items all follow one schema.
 */
public class ArrayType<T> extends AnyType<Collection<?>, ArrayType<T>> {
  /**
   * Kept as a raw AnyType so any item schema fits. T only records the Java item type that a
   * factory chose and is not checked against it.
   */
  @JsonProperty("items")
  private AnyType items;
  @JsonProperty("minItems")
  private Integer minItems;
  @JsonProperty("maxItems")
  private Integer maxItems;
  @JsonProperty("uniqueItems")
  private Boolean uniqueItems;

  public ArrayType() {
  }

  /**
   * Protected, so outside callers go through the typed factories, which keep T in step with the
   * item schema.
   */
  protected ArrayType(AnyType items) {
    this.items = items;
  }

  public static ArrayType<String> createStringArray(StringType items) {
    return new ArrayType<>(items);
  }

  public static ArrayType<Long> createIntegerArray(IntegerType items) {
    return new ArrayType<>(items);
  }

  public static ArrayType<Double> createNumberArray(NumberType items) {
    return new ArrayType<>(items);
  }

  public static ArrayType<Boolean> createBooleanArray(BooleanType items) {
    return new ArrayType<>(items);
  }

  public static ArrayType<Object> createObjectArray(ObjectType items) {
    return new ArrayType<>(items);
  }

  public static ArrayType<Object> createRefArray(RefType items) {
    return new ArrayType<>(items);
  }

  /**
   * Builds nested arrays: the item schema is itself an array, so each item is a collection.
   */
  public static ArrayType<Collection<?>> createArrayArray(ArrayType<?> items) {
    return new ArrayType<>(items);
  }

  @Override
  protected ArrayType<T> getThis() {
    return this;
  }

  @Override
  public SchemaTypes getType() {
    return SchemaTypes.Array;
  }

  @Override
  public ArrayType<T> withTitle(String title) {
    return super.withTitle(title);
  }

  @Override
  public ArrayType<T> withDescription(String description) {
    return super.withDescription(description);
  }

  public AnyType getItems() {
    return items;
  }

  public Integer getMinItems() {
    return minItems;
  }

  public Integer getMaxItems() {
    return maxItems;
  }

  public Boolean getUniqueItems() {
    return uniqueItems;
  }

  public ArrayType<T> withMinItems(int minItems) {
    this.minItems = minItems;
    return this;
  }

  public ArrayType<T> withMaxItems(int maxItems) {
    this.maxItems = maxItems;
    return this;
  }

  public ArrayType<T> withUniqueItems(boolean uniqueItems) {
    this.uniqueItems = uniqueItems;
    return this;
  }
}
