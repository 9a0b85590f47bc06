package com.ixsadex.fusion.schema.validator;

import com.ixsadex.fusion.schema.ValidationError;
import com.ixsadex.fusion.schema.types.ObjectType;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The schema validator under the name the connectors service's config validation uses; it checks
 * configuration data against its schema with {@link com.ixsadex.fusion.schema.SchemaValidator} and
 * reports each distinct error once.
 */
public class SchemaValidator {

  private final com.ixsadex.fusion.schema.SchemaValidator delegate;

  public SchemaValidator(ObjectType schema, Map<String, Object> data) {
    this.delegate = new com.ixsadex.fusion.schema.SchemaValidator(schema, data);
  }

  public void validate() {
    delegate.validate();
  }

  public boolean isValid() {
    return delegate.isValid();
  }

  public Set<ValidationError> getValidationErrors() {
    return new LinkedHashSet<>(delegate.getValidationErrors());
  }
}
