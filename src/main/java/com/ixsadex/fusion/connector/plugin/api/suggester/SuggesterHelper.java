package com.ixsadex.fusion.connector.plugin.api.suggester;

import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds configurations to suggest from a connector's config interface.
 */
public final class SuggesterHelper {

  private SuggesterHelper() {
  }

  /**
   * A config with every property of the given config interface that has a default set to that
   * default; nested config objects become nested maps, so "properties" is always there.
   */
  public static Map<String, Object> suggestConfig(Class<?> configType) {
    return defaults(configType, 0);
  }

  private static Map<String, Object> defaults(Class<?> type, int depth) {
    Map<String, Object> out = new LinkedHashMap<>();
    if (depth > 10) {
      return out;
    }
    // an interface may narrow an inherited property (e.g. properties() of ConnectorConfig<T>):
    // of the methods with one name, the one with the most specific return type counts
    Map<String, Method> methods = new LinkedHashMap<>();
    for (Method m : type.getMethods()) {
      if (m.getParameterCount() != 0 || m.isDefault() || Modifier.isStatic(m.getModifiers())
          || m.getDeclaringClass() == Model.class || m.getDeclaringClass() == Object.class) {
        continue;
      }
      methods.merge(m.getName(), m, (a, b) -> a.getReturnType().isAssignableFrom(b.getReturnType()) ? b : a);
    }
    for (Method m : methods.values()) {
      SchemaAnnotations.Property property = m.getAnnotation(SchemaAnnotations.Property.class);
      String name = property != null && !property.name().isEmpty() ? property.name() : m.getName();
      Class<?> rt = m.getReturnType();
      if (rt.isInterface() && Model.class.isAssignableFrom(rt)) {
        out.put(name, defaults(rt, depth + 1));
      } else {
        Object value = annotationDefault(m);
        if (value != null) {
          out.put(name, value);
        }
      }
    }
    return out;
  }

  private static Object annotationDefault(Method m) {
    SchemaAnnotations.NumberSchema number = m.getAnnotation(SchemaAnnotations.NumberSchema.class);
    if (number != null) {
      double d = number.defaultValue();
      return d == Math.rint(d) ? (Object) (long) d : (Object) d;
    }
    SchemaAnnotations.BooleanSchema bool = m.getAnnotation(SchemaAnnotations.BooleanSchema.class);
    if (bool != null) {
      return bool.defaultValue();
    }
    SchemaAnnotations.StringSchema string = m.getAnnotation(SchemaAnnotations.StringSchema.class);
    if (string != null && !string.defaultValue().isEmpty()) {
      return string.defaultValue();
    }
    return null;
  }
}
