package com.ixsadex.connectors.config;

import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.connectors.models.DataSourceConstants;

/**
 * Schema of the "properties" field of a datasource config, for fields marked
 * {@code @SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)}.
 */
public class CommonSchemaPropertyMetadata extends Annotations.SchemaPropertyRefFactory {

  public Annotations.SchemaProperty getProperties() {
    return Annotations.newSchemaProperty("properties", DataSourceConstants.TITLE_FOR_PROPERTIES,
        DataSourceConstants.DESC_FOR_PROPERTIES, "", "", true, new String[0]);
  }
}
