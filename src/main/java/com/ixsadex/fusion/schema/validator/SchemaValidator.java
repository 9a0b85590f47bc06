package com.ixsadex.fusion.schema.validator;

import com.ixsadex.fusion.schema.types.ObjectType;

import java.util.Map;

/**
 * The schema validator under the name the connectors service's config validation uses; it checks
 * configuration data against its schema like {@link com.ixsadex.fusion.schema.SchemaValidator}.
 */
public class SchemaValidator extends com.ixsadex.fusion.schema.SchemaValidator {

  public SchemaValidator(ObjectType schema, Map<String, Object> data) {
    super(schema, data);
  }
}
