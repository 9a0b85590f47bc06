/*
 * A boolean schema property, reported under the type name "boolean".
 */
package com.ixsadex.fusion.schema.types;

public class BooleanType extends AnyType {
  public static final String TYPE = "boolean";

  @Override
  public String getType() {
    return TYPE;
  }
}
