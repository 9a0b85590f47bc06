/*
 * Declares byte-size bounds used to exclude items that are too large or too small.
 */
package com.ixsadex.fusion.connector.plugin.api.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

public interface SizeLimitConfig extends Model {

  /**
   * Gets the size limit properties.
   *
   * @return {@link Properties} properties
   */
  @Property
  Properties sizeLimitProperties();

  @ObjectSchema(title = "Item Size Limits",
    description = "Options for including or excluding items based on size, in bytes.")
  interface Properties extends Model {
    /**
     * The maximum defaults to -1. With a minimum of 1 and a maximum of 1000, a 0-byte item is
     * excluded as too small and a 2000-byte item as too large.
     */
    @NumberSchema(defaultValue = -1)
    @Property(title = "Maximum",
      description = "Used for excluding items when the item size is larger than the configured value.")
    Integer maxSizeBytes();

    @NumberSchema(defaultValue = 1)
    @Property(title = "Minimum",
      description = "Used for excluding items when the item size is smaller than the configured value.")
    Integer minSizeBytes();
  }
}
