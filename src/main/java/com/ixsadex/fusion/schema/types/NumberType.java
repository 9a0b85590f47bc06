/*
 * Number schema properties that can carry a lower and an upper bound, either of which may stay
 * null. The nested integer variant inherits both bounds and their accessors and changes only the
 * type name it reports.
 */
package com.ixsadex.fusion.schema.types;

/**
 * A number property with optional bounds; {@link IntegerType} only takes whole numbers.
 */
public class NumberType extends AnyType {
  public static final String TYPE = "number";

  private Double minimum;
  private Double maximum;

  @Override
  public String getType() {
    return TYPE;
  }

  public Double getMinimum() {
    return minimum;
  }

  public void setMinimum(Double minimum) {
    this.minimum = minimum;
  }

  public Double getMaximum() {
    return maximum;
  }

  public void setMaximum(Double maximum) {
    this.maximum = maximum;
  }

  /**
   * Has no state of its own, so minimum and maximum are stored as Double here too.
   */
  public static class IntegerType extends NumberType {
    public static final String TYPE = "integer";

    @Override
    public String getType() {
      return TYPE;
    }
  }
}
