/*
 * Schema for a JSON boolean with no constraint beyond its type; create returns a fresh instance
 * for chaining.
 */
package com.ixsadex.apollo.pipeline.schema;

/**
 * Schema of a boolean value.
 */
public class BooleanType extends AnyType<Boolean, BooleanType> {

  public static BooleanType create() {
    return new BooleanType();
  }

  @Override
  protected BooleanType getThis() {
    return this;
  }

  @Override
  public SchemaTypes getType() {
    return SchemaTypes.Boolean;
  }
}
