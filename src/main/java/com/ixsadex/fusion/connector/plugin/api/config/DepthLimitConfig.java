/*
 * Declares a single maximum-depth setting for fetch items that a plugin config can include.
 */
package com.ixsadex.fusion.connector.plugin.api.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

public interface DepthLimitConfig extends Model {
  /**
   * Return depth limit.
   *
   * @return {@link Properties} properties
   */
  @Property
  Properties depthLimitConfig();

  @ObjectSchema(title = "Item Depth Limits")
  interface Properties extends Model {
    /**
     * The default -1 means no limit. With maxDepth 2, an item at depth 3 is not fetched, while
     * depths 0 to 2 are. No minimum or maximum is declared.
     */
    @NumberSchema(defaultValue = -1)
    @Property(title = "Maximum Item Depth", description = "Maximum depth level for fetch items. If an item has a depth greater than " +
      "the configured value, it will not be fetched. The default is \"no limit\" (-1).")
    Integer maxDepth();
  }
}
