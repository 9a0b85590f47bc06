/*
 * Builds the schema tree of a Model interface. rootSchema fills a RootSchemaType through fill,
 * which collects the interface's abstract no-argument getters, sorts them by Property order and
 * turns each return type into a schema node through type. type calls back into fill for nested
 * Model interfaces and into itself for collection elements, so the schema's nesting follows the
 * interfaces' nesting. The getter's annotations supply titles, requirements, defaults and limits,
 * while RootSchema and ObjectSchema add root-level and object-level text.
 */
package com.ixsadex.fusion.schema;

import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.RootSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;
import com.ixsadex.fusion.schema.types.AnyType;
import com.ixsadex.fusion.schema.types.ArrayType;
import com.ixsadex.fusion.schema.types.BooleanType;
import com.ixsadex.fusion.schema.types.NumberType;
import com.ixsadex.fusion.schema.types.ObjectType;
import com.ixsadex.fusion.schema.types.RootSchemaType;
import com.ixsadex.fusion.schema.types.StringType;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Derives the JSON schema of a {@link Model} interface from its property methods and their schema
 * annotations.
 */
public final class SchemaGenerator {

  private SchemaGenerator() {
  }

  /**
   * fill runs first, so the RootSchema values overwrite any ObjectSchema title and description on
   * the same interface, even when they are empty.
   */
  public static RootSchemaType rootSchema(Class<? extends Model> type) {
    RootSchemaType root = new RootSchemaType();
    fill(root, type, 0);
    RootSchema annotation = type.getAnnotation(RootSchema.class);
    if (annotation != null) {
      root.setTitle(annotation.title());
      root.setDescription(annotation.description());
      root.setCategory(annotation.category());
    }
    return root;
  }

  /**
   * depth counts Model nesting from 0 at the root. ObjectSchema text is applied before the depth
   * check, so objects past the cap still get their title.
   */
  private static void fill(ObjectType object, Class<?> type, int depth) {
    ObjectSchema objectSchema = type.getAnnotation(ObjectSchema.class);
    if (objectSchema != null) {
      object.setTitle(objectSchema.title());
      object.setDescription(objectSchema.description());
    }
    // Past depth 10 an object gets no properties, which ends recursion for interfaces that refer
    // to themselves. Levels 0 through 10 are filled.
    if (depth > 10) {
      return;
    }
    // of inherited methods with one name, the one with the most specific return type counts
    Map<String, Method> methods = new LinkedHashMap<>();
    // getMethods includes inherited public methods. The filter drops methods with parameters,
    // default and static methods, and Model's and Object's own methods.
    for (Method m : type.getMethods()) {
      if (m.getParameterCount() == 0 && !m.isDefault() && !Modifier.isStatic(m.getModifiers())
          && m.getDeclaringClass() != Model.class && m.getDeclaringClass() != Object.class) {
        // With covariant overrides, the narrower return type wins. If a base getter returns Object
        // and a subinterface returns String, Object is assignable from String, so the String
        // method is kept.
        methods.merge(m.getName(), m, (a, b) -> a.getReturnType().isAssignableFrom(b.getReturnType()) ? b : a);
      }
    }
    // The sort is stable, so ties, including every unannotated getter at 0, keep the order
    // getMethods returned, which the JVM does not specify. A negative order places a property
    // first.
    List<Method> ordered = methods.values().stream()
        .sorted(Comparator.comparingInt(SchemaGenerator::order))
        .collect(Collectors.toList());
    for (Method m : ordered) {
      Property property = m.getAnnotation(Property.class);
      String name = property != null && !property.name().isEmpty() ? property.name() : m.getName();
      AnyType propertyType = type(m, m.getGenericReturnType(), depth);
      if (property != null) {
        if (!property.title().isEmpty()) propertyType.setTitle(property.title());
        if (!property.description().isEmpty()) propertyType.setDescription(property.description());
        // Hints are always replaced when Property is present. An empty array gives an empty list,
        // which the JSON output leaves out.
        propertyType.setHints(Arrays.asList(property.hints()));
        if (property.required()) object.getRequired().add(name);
      }
      object.getProperties().put(name, propertyType);
    }
  }

  private static int order(Method m) {
    Property property = m.getAnnotation(Property.class);
    return property == null ? 0 : property.order();
  }

  /**
   * The getter's annotations apply to its whole type, including collection elements: a
   * List<String> with StringSchema gives its item strings the same limits. Type variables and
   * wildcards count as Object and so become strings.
   */
  private static AnyType type(Method m, Type generic, int depth) {
    Class<?> cls = generic instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) generic).getRawType()
        : generic instanceof Class ? (Class<?>) generic : Object.class;
    if (Collection.class.isAssignableFrom(cls)) {
      ArrayType array = new ArrayType();
      // A raw collection gets string items. The ArraySchema default is parsed here, so malformed
      // JSON fails while the schema is built, with the method named in the message.
      Type element = generic instanceof ParameterizedType ? ((ParameterizedType) generic).getActualTypeArguments()[0] : String.class;
      array.setItems(type(m, element, depth));
      ArraySchema arraySchema = m.getAnnotation(ArraySchema.class);
      if (arraySchema != null) {
        if (arraySchema.minItems() > 0) array.setMinItems(arraySchema.minItems());
        if (!arraySchema.defaultValue().isEmpty()) {
          try {
            array.setDefaultValue(new com.fasterxml.jackson.databind.ObjectMapper().readValue(arraySchema.defaultValue(), List.class));
          } catch (java.io.IOException e) {
            throw new IllegalArgumentException("Bad array default of " + m, e);
          }
        }
      }
      return array;
    }
    if (cls.isInterface() && Model.class.isAssignableFrom(cls)) {
      ObjectType object = new ObjectType();
      // A nested model gets a fresh ObjectType one level deeper. The getter's Property text is
      // applied afterwards in fill.
      fill(object, cls, depth + 1);
      return object;
    }
    if (cls == boolean.class || cls == Boolean.class) {
      BooleanType bool = new BooleanType();
      BooleanSchema schema = m.getAnnotation(BooleanSchema.class);
      if (schema != null) bool.setDefaultValue(schema.defaultValue());
      return bool;
    }
    // char and Character fall through to the string schema; booleans were already handled above.
    if (Number.class.isAssignableFrom(cls) || (cls.isPrimitive() && cls != char.class)) {
      // Only the listed types get an integer schema, so BigInteger and BigDecimal both become
      // plain numbers.
      boolean whole = cls == int.class || cls == long.class || cls == short.class || cls == byte.class
          || cls == Integer.class || cls == Long.class || cls == Short.class || cls == Byte.class;
      NumberType number = whole ? new NumberType.IntegerType() : new NumberType();
      NumberSchema schema = m.getAnnotation(NumberSchema.class);
      if (schema != null) {
        double d = schema.defaultValue();
        // A default is kept only when it lies inside the bounds, and integer schemas truncate it,
        // so 2.9 becomes 2 and -2.9 becomes -2. Because the unset default is 0, minimum 1 with no
        // default gives no default at all.
        if (d >= schema.minimum() && d <= schema.maximum()) number.setDefaultValue(whole ? (Object) (long) d : (Object) d);
        // Bounds are compared exactly with the annotation's sentinels, and a bound equal to a
        // sentinel means unbounded.
        if (schema.minimum() != -Double.MAX_VALUE) number.setMinimum(schema.minimum());
        if (schema.maximum() != Double.MAX_VALUE) number.setMaximum(schema.maximum());
      }
      return number;
    }
    // Everything else, including strings, enums, maps and other classes, gets a string schema.
    StringType string = new StringType();
    StringSchema schema = m.getAnnotation(StringSchema.class);
    if (schema != null) {
      if (schema.minLength() > 0) string.setMinLength(schema.minLength());
      // The -1 sentinel means no limit, while 0 keeps a limit of 0.
      if (schema.maxLength() >= 0) string.setMaxLength(schema.maxLength());
      if (!schema.pattern().isEmpty()) string.setPattern(schema.pattern());
      if (!schema.defaultValue().isEmpty()) string.setDefaultValue(schema.defaultValue());
      string.setEncrypted(schema.encrypted());
    }
    return string;
  }
}
