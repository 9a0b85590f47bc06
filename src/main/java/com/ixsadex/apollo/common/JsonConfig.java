package com.ixsadex.apollo.common;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;

/**
 * A polymorphic JSON configuration object (pipeline stage, query rewrite...): it has an id, a type
 * name (its class's JsonTypeName) and keeps unknown JSON properties as additional properties.
 */
public interface JsonConfig {

  String getId();

  String getType();

  Map<String, Object> getAdditionalProperties();

  /** The JSON type name of a config class: its JsonTypeName, or its simple name if it has none. */
  static String getType(Class<?> configClass) {
    JsonTypeName typeName = configClass.getAnnotation(JsonTypeName.class);
    return typeName != null && !typeName.value().isEmpty() ? typeName.value() : configClass.getSimpleName();
  }
}
