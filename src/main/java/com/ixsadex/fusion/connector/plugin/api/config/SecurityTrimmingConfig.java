/*
 * Declares the security-trimming switch that ConnectorConfig looks for on a plugin's properties.
 */
package com.ixsadex.fusion.connector.plugin.api.config;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;

public interface SecurityTrimmingConfig extends Model {
  @Property
  Properties securityTrimmingProperties();

  @ObjectSchema(title = "Security trimming configuration")
  interface Properties extends Model {
    /**
     * Defaults to true, so a properties type implementing this interface has trimming on unless
     * the flag is turned off. The name attribute sets the property name explicitly.
     */
    @BooleanSchema(defaultValue = true)
    @Property(title = "Enable security trimming",
      description = "Enable indexing and query-time security-trimming",
      name = "enableSecurityTrimming")
    Boolean enableSecurityTrimming();
  }
}
