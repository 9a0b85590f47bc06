/*
 * Acts as a SchemaProcessor visitor that overwrites each non-null value whose schema is an
 * encrypted string with a fixed marker. On objects it writes the marker through reflection; in
 * maps it puts the marker under the key. Null values are left as they are, so an unset secret
 * stays null.
 */
package com.ixsadex.apollo.pipeline.schema;

import java.util.Map;

/**
 * Replaces the values of encrypted string properties with a marker, so secrets are not shown.
 */
public class RedactingSchemaVisitor implements SchemaProcessor.Visitor {
  public static final String REDACTED = "xXx-Redacted-xXx";

  @Override
  public void visitProperty(Object object, Object value, AccessibleProperty property, AnyType type) {
    if (value != null && isSecret(type)) {
      ReflectionUtils.setValueForProperty(object, property, REDACTED);
    }
  }

  @Override
  public void visitMapProperty(Map<String, Object> map, String key, Object value, AnyType type) {
    if (value != null && isSecret(type)) {
      map.put(key, REDACTED);
    }
  }

  private static boolean isSecret(AnyType type) {
    return type instanceof StringType && ((StringType) type).isEncrypted();
  }
}
