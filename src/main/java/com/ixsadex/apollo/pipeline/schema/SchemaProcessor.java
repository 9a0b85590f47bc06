package com.ixsadex.apollo.pipeline.schema;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Walks an object along the schema generated from its class and shows each property value, each
 * map entry, each nested object and each array to a visitor. Nested objects are walked with the
 * schema of their runtime class, so subclasses held in a field of a base type are covered.
 */
public class SchemaProcessor {

  /**
   * Told about what the processor walks. The visitor may replace values through the property or
   * the map it is given.
   */
  public interface Visitor {
    default void visitObject(Object object, ObjectType objectType) {
    }

    default void visitArray(Collection<Object> values, ArrayType arrayType) {
    }

    default void visitProperty(Object object, Object value, AccessibleProperty property, AnyType type) {
    }

    default void visitMapProperty(Map<String, Object> map, String key, Object value, AnyType type) {
    }
  }

  private static final Map<Class<?>, ObjectType> SCHEMAS = new ConcurrentHashMap<>();

  private final Visitor visitor;

  public SchemaProcessor(Visitor visitor) {
    this.visitor = visitor;
  }

  public <T> void process(T object) {
    acceptObject(object, Collections.newSetFromMap(new IdentityHashMap<>()));
  }

  /**
   * Walks a map of property values along an object schema, such as the free-form properties of a
   * data source.
   */
  public void acceptProperties(Map<String, Object> properties, ObjectType schema) {
    acceptMap(properties, schema, Collections.newSetFromMap(new IdentityHashMap<>()));
  }

  private static ObjectType schemaOf(Class<?> clazz) {
    return SCHEMAS.computeIfAbsent(clazz, SchemaGenerator::processObject);
  }

  private static boolean isBean(Object value) {
    Class<?> clazz = value.getClass();
    return !(value instanceof Map || value instanceof Collection || value instanceof CharSequence
        || value instanceof Number || value instanceof Boolean || value instanceof Character
        || clazz.isEnum() || clazz.isArray() || clazz.isPrimitive()
        || clazz.getName().startsWith("java."));
  }

  private void acceptObject(Object object, Set<Object> seen) {
    if (object == null || !isBean(object) || !seen.add(object)) {
      return;
    }
    ObjectType schema = schemaOf(object.getClass());
    visitor.visitObject(object, schema);
    for (Map.Entry<String, AnyType> entry : schema.getProperties().entrySet()) {
      AnyType type = entry.getValue();
      AccessibleProperty property = type.getAccessibleProperty();
      if (property == null) {
        continue;
      }
      Object value = ReflectionUtils.getValueForProperty(object, property);
      visitor.visitProperty(object, value, property, type);
      // read again: the visitor may have replaced the value
      acceptValue(ReflectionUtils.getValueForProperty(object, property), type, seen);
    }
  }

  @SuppressWarnings("unchecked")
  private void acceptValue(Object value, AnyType type, Set<Object> seen) {
    if (value == null) {
      return;
    }
    if (value instanceof Map && type instanceof ObjectType) {
      acceptMap((Map<String, Object>) value, (ObjectType) type, seen);
    } else if (value instanceof Collection) {
      Collection<Object> values = (Collection<Object>) value;
      AnyType items = null;
      if (type instanceof ArrayType) {
        visitor.visitArray(values, (ArrayType) type);
        items = ((ArrayType) type).getItems();
      }
      for (Object item : values) {
        acceptValue(item, items, seen);
      }
    } else {
      acceptObject(value, seen);
    }
  }

  private void acceptMap(Map<String, Object> map, ObjectType schema, Set<Object> seen) {
    if (map == null || schema == null || !seen.add(map)) {
      return;
    }
    visitor.visitObject(map, schema);
    for (Map.Entry<String, AnyType> entry : schema.getProperties().entrySet()) {
      String key = entry.getKey();
      visitor.visitMapProperty(map, key, map.get(key), entry.getValue());
      acceptValue(map.get(key), entry.getValue(), seen);
    }
    Object additional = schema.getAdditionalProperties();
    if (additional instanceof AnyType) {
      AnyType valueType = (AnyType) additional;
      for (String key : new java.util.ArrayList<>(map.keySet())) {
        if (!schema.getProperties().containsKey(key)) {
          visitor.visitMapProperty(map, key, map.get(key), valueType);
          acceptValue(map.get(key), valueType, seen);
        }
      }
    }
  }
}
