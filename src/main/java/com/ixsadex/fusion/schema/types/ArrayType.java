package com.ixsadex.fusion.schema.types;

/**
 * A list property whose elements all follow the {@link #getItems() items} schema.
 */
public class ArrayType extends AnyType {
  public static final String TYPE = "array";

  private AnyType items;
  private Integer minItems;

  @Override
  public String getType() {
    return TYPE;
  }

  public AnyType getItems() {
    return items;
  }

  public void setItems(AnyType items) {
    this.items = items;
  }

  public Integer getMinItems() {
    return minItems;
  }

  public void setMinItems(Integer minItems) {
    this.minItems = minItems;
  }
}
