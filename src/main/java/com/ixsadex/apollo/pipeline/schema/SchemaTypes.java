/*
 * Maps each schema kind to the lowercase name used in JSON. Jackson writes getValue and reads
 * through forValue, which matches names ignoring case and throws IllegalArgumentException for
 * anything else, including null.
 */
package com.ixsadex.apollo.pipeline.schema;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The JSON schema type names.
 */
public enum SchemaTypes {
  String("string"),
  Integer("integer"),
  Number("number"),
  Boolean("boolean"),
  Object("object"),
  Array("array"),
  Ref("ref");

  private final java.lang.String value;

  SchemaTypes(java.lang.String value) {
    this.value = value;
  }

  @JsonValue
  public java.lang.String getValue() {
    return value;
  }

  @JsonCreator
  public static SchemaTypes forValue(java.lang.String value) {
    for (SchemaTypes type : values()) {
      if (type.value.equalsIgnoreCase(value)) {
        return type;
      }
    }
    throw new IllegalArgumentException("Unknown schema type " + value);
  }
}
