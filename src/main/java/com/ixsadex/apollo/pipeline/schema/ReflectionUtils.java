/*
 * Finds schema properties by reflection and reads or writes their values on a given object.
 * Discovery walks the superclass chain of a class and every interface reachable from it, adding
 * what SchemaGenerator reports to the caller's set. Reads and writes force accessibility and wrap
 * reflection failures in an IllegalStateException that names the property and the class.
 */
package com.ixsadex.apollo.pipeline.schema;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Finds the schema properties of classes and reads and writes their values.
 */
public class ReflectionUtils {

  /**
   * Adds the annotated properties of the class and all its superclasses.
   */
  public static void getAnnotatedPropertiesForClassHierarchy(Class<?> clazz, Set<AccessibleProperty> properties) {
    // Stops before Object, so its members are never scanned. A null class adds nothing.
    for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
      properties.addAll(SchemaGenerator.getAnnotatedProperties(c, null));
      // Interfaces are gathered for each class in the chain because getInterfaces returns only the
      // interfaces that a class declares directly.
      getAnnotatedPropertiesForInterfaceHierarchy(c, null, properties);
    }
  }

  /**
   * Adds the annotated getters that the interfaces of the class (and their super-interfaces)
   * declare.
   */
  public static void getAnnotatedPropertiesForInterfaceHierarchy(Class<?> clazz, Class<?> subClass, Set<AccessibleProperty> properties) {
    // The set keeps interfaces in the order they are found, depth first. It also stops an
    // interface reached by two paths from being scanned twice.
    Set<Class<?>> seen = new LinkedHashSet<>();
    collectInterfaces(clazz, seen);
    for (Class<?> iface : seen) {
      properties.addAll(SchemaGenerator.getAnnotatedProperties(iface, subClass));
    }
  }

  private static void collectInterfaces(Class<?> clazz, Set<Class<?>> seen) {
    for (Class<?> iface : clazz.getInterfaces()) {
      if (seen.add(iface)) {
        collectInterfaces(iface, seen);
      }
    }
  }

  public static Object getValueForProperty(Object object, AccessibleProperty property) {
    try {
      if (property.getAccessibleObject() instanceof Field) {
        Field field = (Field) property.getAccessibleObject();
        // Lets private fields be read. InvocationTargetException can arise only in the getter
        // branch below.
        field.setAccessible(true);
        return field.get(object);
      }
      // Any member that is not a Field is taken to be a no-argument getter; a member of another
      // kind would fail this cast.
      Method method = (Method) property.getAccessibleObject();
      method.setAccessible(true);
      return method.invoke(object);
    } catch (IllegalAccessException | InvocationTargetException e) {
      throw new IllegalStateException("Cannot read property " + property.getName() + " of " + object.getClass(), e);
    }
  }

  /**
   * Writes a field directly. For a getter, calls the matching one-argument setter, or else writes
   * the field of the property's name.
   */
  public static void setValueForProperty(Object object, AccessibleProperty property, Object value) {
    try {
      if (property.getAccessibleObject() instanceof Field) {
        Field field = (Field) property.getAccessibleObject();
        field.setAccessible(true);
        field.set(object, value);
        return;
      }
      Method getter = (Method) property.getAccessibleObject();
      // Strips a leading get or is, so both getName and isName look for setName. A getter with
      // neither prefix keeps its whole name.
      String base = getter.getName().replaceFirst("^(get|is)", "");
      // Searches declared methods up the class chain, so private and inherited setters are found.
      // The first method that has the right name and one parameter wins, whatever its parameter
      // type.
      for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
        for (Method method : c.getDeclaredMethods()) {
          if (method.getName().equals("set" + base) && method.getParameterCount() == 1) {
            method.setAccessible(true);
            method.invoke(object, value);
            return;
          }
        }
      }
      // Falls back to a field named after the property, searched the same way, for a getter that
      // has no setter.
      for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
        for (Field field : c.getDeclaredFields()) {
          if (field.getName().equals(property.getName())) {
            field.setAccessible(true);
            field.set(object, value);
            return;
          }
        }
      }
      // Reached only when neither a setter nor a field matches. It is thrown inside the try but is
      // not caught there, since it is not a reflection exception.
      throw new IllegalStateException("No setter or field for property " + property.getName() + " of " + object.getClass());
    } catch (IllegalAccessException | InvocationTargetException e) {
      throw new IllegalStateException("Cannot write property " + property.getName() + " of " + object.getClass(), e);
    }
  }
}
