/*
 * Pairs a schema property name with the reflected field or method that holds its value, along with
 * its declared and generic Java types and whether it is required. Whether it is hidden is not
 * stored but read from the member's SchemaProperty annotation on each call.
 */
package com.ixsadex.apollo.pipeline.schema;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Objects;

/**
 * A schema property of a Java class: its name and the field or getter that holds its value.
 */
public class AccessibleProperty {
  public static final String HIDDEN_HINT = "hidden";

  private final String name;
  private final AccessibleObject accessibleObject;
  private final Class<?> type;
  private final Type genericType;
  private final boolean required;

  public AccessibleProperty(String name, AccessibleObject accessibleObject, Class<?> type, Type genericType, boolean required) {
    this.name = name;
    this.accessibleObject = accessibleObject;
    this.type = type;
    this.genericType = genericType;
    this.required = required;
  }

  public String getName() {
    return name;
  }

  public AccessibleObject getAccessibleObject() {
    return accessibleObject;
  }

  public Class<?> getType() {
    return type;
  }

  public Type getGenericType() {
    return genericType;
  }

  public boolean isRequired() {
    return required;
  }

  /**
   * True when the property's SchemaProperty carries the "hidden" hint.
   */
  public boolean isHidden() {
    Annotations.SchemaProperty schemaProperty = accessibleObject.getAnnotation(Annotations.SchemaProperty.class);
    // The hint must match exactly, so hints of {"advanced", "hidden"} give true while "Hidden"
    // gives false. A member without the annotation is never hidden.
    return schemaProperty != null && Arrays.asList(schemaProperty.hints()).contains(HIDDEN_HINT);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof AccessibleProperty)) return false;
    AccessibleProperty that = (AccessibleProperty) o;
    // Identity rests on the name and the member alone, so two instances that differ only in type,
    // generic type or required are equal, and hashCode uses the same two values.
    return name.equals(that.name) && accessibleObject.equals(that.accessibleObject);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, accessibleObject);
  }

  @Override
  public String toString() {
    return "AccessibleProperty{name='" + name + "', " + accessibleObject + "}";
  }
}
