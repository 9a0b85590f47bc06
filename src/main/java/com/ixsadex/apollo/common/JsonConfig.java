package com.ixsadex.apollo.common;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;

/**
 * A configuration that is read from and written to JSON, identified by its id and its type name.
 * The type name comes from the class's {@link JsonTypeName} annotation.
 */
public interface JsonConfig {
  String getId();

  String getType();

  Map<String, Object> getAdditionalProperties();

  /**
   * The type name that the class's JsonTypeName annotation declares.
   */
  static String getType(Class<?> clazz) {
    JsonTypeName jsonTypeName = clazz.getAnnotation(JsonTypeName.class);
    if (jsonTypeName == null) {
      throw new RuntimeException("Configuration class " + clazz.getSimpleName() + " missing @JsonTypeName annotation");
    }
    return jsonTypeName.value();
  }
}
