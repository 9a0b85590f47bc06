/*
 * Declares the document cap as a nested properties object, so a config reads it as
 * maximumItemLimitConfig().maxItems().
 */
package com.ixsadex.fusion.connector.plugin.api.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

/**
 * Caps the number of documents a job run emits.
 */
public interface MaximumItemLimitConfig extends Model {

  @Property
  Properties maximumItemLimitConfig();

  @ObjectSchema(title = "Limit Documents",
    description = "Options for limiting the number of documents a job emits.")
  interface Properties extends Model {
    /**
     * A config that omits this value gets -1 from the schema default, so no cap applies unless one
     * is set.
     */
    @NumberSchema(defaultValue = -1)
    @Property(title = "Maximum number of documents",
      description = "The job stops emitting documents once this many were emitted; -1 for no limit.")
    int maxItems();
  }
}
