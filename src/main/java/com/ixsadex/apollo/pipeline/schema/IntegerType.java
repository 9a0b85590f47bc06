/*
 * Integer schema whose bounds and allowed values are held as Long; it adds only its type name to
 * the shared numeric constraints.
 */
package com.ixsadex.apollo.pipeline.schema;

/**
 * Schema of an integral value.
 */
public class IntegerType extends BaseNumberType<Long, IntegerType> {

  public static IntegerType create() {
    return new IntegerType();
  }

  @Override
  protected IntegerType getThis() {
    return this;
  }

  @Override
  public SchemaTypes getType() {
    return SchemaTypes.Integer;
  }
}
