/*
 * Floating point schema whose bounds and allowed values are held as Double; it adds only its type
 * name to the shared numeric constraints.
 */
package com.ixsadex.apollo.pipeline.schema;

/**
 * Schema of a floating point value.
 */
public class NumberType extends BaseNumberType<Double, NumberType> {

  public static NumberType create() {
    return new NumberType();
  }

  @Override
  protected NumberType getThis() {
    return this;
  }

  @Override
  public SchemaTypes getType() {
    return SchemaTypes.Number;
  }
}
