/*
 * Declares MIME type include and exclude lists, each held as one comma-separated string, for
 * filtering crawled items.
 */
package com.ixsadex.fusion.connector.plugin.api.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

public interface MimeTypeConfig extends Model {

  /**
   * Returns the {@link Properties} for advanced mime-type configuration.
   *
   * @return mime type configuration properties
   */
  @Property
  Properties mimeTypeProperties();

  @ObjectSchema(title = "MIME Types",
      description = "Options for including or excluding items, based on MIME types.")
  interface Properties extends Model {
    /**
     * Per the descriptions, includes take precedence. A value such as "text/html,application/pdf"
     * here makes any excludedMimeTypes value irrelevant.
     */
    @StringSchema
    @Property(title = "Included mime types",
        description = "A comma-separated list of the Mime types to include in this crawl. " +
            "Note: If you specify includes, the exclude mime types property will be ignored.")
    String includedMimeTypes();

    /**
     * Neither list declares a default. Values are single strings split on commas, not sets like
     * those in NamePatternConfig.
     */
    @StringSchema
    @Property(title = "Excluded mime types",
        description = "A comma-separated list of the Mime types to exclude from this crawl. " +
            "NOTE: This is only used if the \"Mime Type Includes\" field is empty.")
    String excludedMimeTypes();
  }
}
