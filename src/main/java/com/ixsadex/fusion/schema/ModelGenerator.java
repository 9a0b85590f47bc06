/*
 * Backs Model interfaces with maps through dynamic proxies. generate wraps a map in a
 * ModelHandler, whose invoke turns each getter call into a map lookup, falls back to
 * annotationDefault, and hands the raw value to convert. convert recurses into generate for nested
 * maps and into itself for collection elements. The proxy shares the caller's map, so defaults
 * written by applyDefaults and empty nested maps created on read are visible to the caller.
 * resolve and raw reduce generic return types to concrete classes before conversion, and one
 * static Jackson mapper parses array defaults and handles target types that convert has no branch
 * for.
 */
package com.ixsadex.fusion.schema;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.fusion.schema.SchemaAnnotations.ArraySchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.BooleanSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;
import com.ixsadex.fusion.schema.types.AnyType;
import com.ixsadex.fusion.schema.types.ObjectType;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Implements {@link Model} interfaces over maps. Each no-arg method of the interface reads the
 * map entry of the same name and converts it to the method's return type: numbers, booleans,
 * strings, enums (by name), lists and sets, and nested Model interfaces (over the nested map).
 * A missing entry falls back to the method's schema annotation default, then to null (zero or
 * false for primitives). Default methods of the interface run as written.
 */
public final class ModelGenerator {

  /**
   * Only read here. It parses ArraySchema defaults and is the last resort in convert.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private ModelGenerator() {
  }

  /**
   * A random version-4 UUID in its 36-character text form.
   */
  public static String randomId() {
    return UUID.randomUUID().toString();
  }

  /**
   * A model of the given interface over the given map (not a copy).
   */
  @SuppressWarnings("unchecked")
  public static <T> T generate(Class<T> type, Map<String, Object> data) {
    // Proxy can only implement interfaces, so classes are rejected up front with a clearer
    // message.
    if (!type.isInterface()) {
      throw new IllegalArgumentException(type.getName() + " is not an interface");
    }
    // A null map becomes a fresh empty map that only the proxy holds. A given map is used
    // directly, so later changes to it show in the getters, and entries the handler adds land in
    // it.
    final Map<String, Object> backing = data == null ? new LinkedHashMap<>() : data;
    // The interface's own class loader is used so that the proxy class can see the interface.
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new ModelHandler(type, backing));
  }

  /**
   * Like {@link #generate(Class, Map)}, after filling in the schema's defaults for the entries
   * the data lacks.
   */
  public static <T> T generate(Class<T> type, ObjectType schema, Map<String, Object> data) {
    // The null check is done here as well so that applyDefaults fills the very map the proxy will
    // read.
    final Map<String, Object> backing = data == null ? new LinkedHashMap<>() : data;
    if (schema != null) {
      applyDefaults(schema, backing);
    }
    return generate(type, backing);
  }

  @SuppressWarnings("unchecked")
  private static void applyDefaults(ObjectType schema, Map<String, Object> data) {
    // Only properties the schema names are visited, and data is changed in place. An entry that is
    // present but null counts as missing and gets the default. A nested map is recursed into only
    // when it is already present as a Map.
    for (Map.Entry<String, AnyType> property : schema.getProperties().entrySet()) {
      Object value = data.get(property.getKey());
      AnyType type = property.getValue();
      if (value == null && type.getDefaultValue() != null) {
        // The default is deep-copied so that later writes through the model cannot change the
        // schema's own default value.
        data.put(property.getKey(), copy(type.getDefaultValue()));
      } else if (value instanceof Map && type instanceof ObjectType) {
        applyDefaults((ObjectType) type, (Map<String, Object>) value);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static Object copy(Object value) {
    // Maps become insertion-ordered LinkedHashMaps, and every Collection becomes an ArrayList, so
    // a set default turns into a list. Other values, such as strings and numbers, are shared as
    // they are.
    if (value instanceof Map) {
      Map<String, Object> copy = new LinkedHashMap<>();
      ((Map<String, Object>) value).forEach((k, v) -> copy.put(k, copy(v)));
      return copy;
    }
    if (value instanceof Collection) {
      List<Object> copy = new ArrayList<>();
      ((Collection<Object>) value).forEach(v -> copy.add(copy(v)));
      return copy;
    }
    return value;
  }

  /**
   * Holds only the interface and the backing map. Calls need no particular order, but reads may
   * add entries to the map.
   */
  private static final class ModelHandler implements InvocationHandler {
    private final Class<?> type;
    private final Map<String, Object> data;

    ModelHandler(Class<?> type, Map<String, Object> data) {
      this.type = type;
      this.data = data;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      String name = method.getName();
      int argCount = args == null ? 0 : args.length;
      // Proxy forwards only equals, hashCode and toString from Object, so the default branch is
      // toString, giving e.g. "HttpConfig{url=x}".
      if (method.getDeclaringClass() == Object.class) {
        switch (name) {
          case "equals":
            // Two models are equal when the other is a Model proxy whose backing map equals this
            // one, whatever interface it implements. Hashing the same map keeps the
            // equals/hashCode contract.
            return proxy == args[0] || (args[0] instanceof Model && Proxy.isProxyClass(args[0].getClass())
                && data.equals(((Model) args[0])._data()));
          case "hashCode":
            return data.hashCode();
          default:
            return type.getSimpleName() + data;
        }
      }
      // The interface's own body runs against the proxy, so any getters it calls come back through
      // this handler. MethodHandles.privateLookupIn needs Java 9 or later.
      if (method.isDefault()) {
        Class<?> declaring = method.getDeclaringClass();
        return MethodHandles.privateLookupIn(declaring, MethodHandles.lookup()).unreflectSpecial(method, declaring)
            .bindTo(proxy).invokeWithArguments(args == null ? new Object[0] : args);
      }
      // Returns the backing map itself, and equals relies on this to compare models.
      if (argCount == 0 && name.equals("_data")) {
        return data;
      }
      // Only no-argument getters are backed by data, so any other abstract method fails here.
      if (argCount != 0) {
        throw new UnsupportedOperationException(type.getName() + "." + name + " takes arguments");
      }
      SchemaAnnotations.Property property = method.getAnnotation(SchemaAnnotations.Property.class);
      // An empty Property name keeps the method name as the key. This is the same rule
      // SchemaGenerator uses, so model reads and schema keys agree.
      if (property != null && !property.name().isEmpty()) {
        name = property.name();
      }
      // The return type is resolved against the proxied interface, so an inherited getter
      // returning T converts to the concrete type.
      Type returnType = resolve(method.getGenericReturnType(), type);
      Object value = data.get(name);
      if (value == null) {
        // Annotation defaults are returned but not written back to the map.
        value = annotationDefault(method);
        if (value == null && isModel(returnType)) {
          // a missing nested object reads as an empty one, which keeps its own defaults
          value = new LinkedHashMap<String, Object>();
          data.put(name, value);
        }
      }
      // A value still missing here reaches convert as null and becomes null, zero or false.
      return convert(value, returnType);
    }
  }

  /**
   * Replaces a type variable of a generic model interface (e.g. the T of
   * {@code ConnectorConfig<T>}) by its bound in the requested interface when one is given there.
   */
  private static Type resolve(Type t, Class<?> owner) {
    // Only the requested interface's direct generic superinterfaces are searched. For example, if
    // HttpConfig extends ConnectorConfig<HttpAuth>, a ConnectorConfig getter returning T resolves
    // to HttpAuth. Otherwise the variable's first declared bound is used.
    if (t instanceof TypeVariable) {
      for (Type itf : owner.getGenericInterfaces()) {
        if (itf instanceof ParameterizedType) {
          ParameterizedType p = (ParameterizedType) itf;
          TypeVariable<?>[] vars = ((Class<?>) p.getRawType()).getTypeParameters();
          for (int i = 0; i < vars.length; i++) {
            if (vars[i].equals(t)) {
              return p.getActualTypeArguments()[i];
            }
          }
        }
      }
      Type[] bounds = ((TypeVariable<?>) t).getBounds();
      return bounds.length > 0 ? bounds[0] : Object.class;
    }
    return t;
  }

  /**
   * Any interface assignable to Model counts as a nested model, Model itself included.
   */
  private static boolean isModel(Type t) {
    return raw(t).isInterface() && Model.class.isAssignableFrom(raw(t));
  }

  /**
   * A parameterized type reduces to its raw class and a type variable to its first bound, applied
   * recursively. Wildcards and generic arrays become Object.
   */
  private static Class<?> raw(Type t) {
    if (t instanceof Class) {
      return (Class<?>) t;
    }
    if (t instanceof ParameterizedType) {
      return (Class<?>) ((ParameterizedType) t).getRawType();
    }
    if (t instanceof TypeVariable) {
      Type[] bounds = ((TypeVariable<?>) t).getBounds();
      return bounds.length > 0 ? raw(bounds[0]) : Object.class;
    }
    return Object.class;
  }

  /**
   * Annotations are checked in a fixed order (number, boolean, array, string), and the first one
   * present wins. A NumberSchema or BooleanSchema always yields a value, since their unset
   * defaults are 0 and false. Malformed array JSON throws an IOException, which reaches a getter
   * that does not declare it as an UndeclaredThrowableException.
   */
  private static Object annotationDefault(Method method) throws IOException {
    NumberSchema number = method.getAnnotation(NumberSchema.class);
    if (number != null) {
      return number.defaultValue();
    }
    BooleanSchema bool = method.getAnnotation(BooleanSchema.class);
    if (bool != null) {
      return bool.defaultValue();
    }
    ArraySchema array = method.getAnnotation(ArraySchema.class);
    if (array != null && !array.defaultValue().isEmpty()) {
      return MAPPER.readValue(array.defaultValue(), List.class);
    }
    StringSchema string = method.getAnnotation(StringSchema.class);
    // An empty string means no default, so "" itself cannot be a default.
    if (string != null && !string.defaultValue().isEmpty()) {
      return string.defaultValue();
    }
    return null;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Object convert(Object value, Type target) {
    Class<?> cls = raw(target);
    // A missing value gives null for object types and zero or false for primitives, so unboxing
    // never meets a null.
    if (value == null) {
      return primitiveDefault(cls);
    }
    // Exact type matches pass through, except collections and maps, which go on to be rebuilt or
    // wrapped so that their contents convert too.
    if (cls.isInstance(value) && !(value instanceof Collection) && !(value instanceof Map)) {
      return value;
    }
    // Numeric targets accept numbers or numeric strings. For example, "42" becomes 42.0 and then
    // 42, 3.7 becomes 3 because intValue truncates, and a non-numeric string throws
    // NumberFormatException.
    if (cls == int.class || cls == Integer.class) return ((Number) number(value)).intValue();
    if (cls == long.class || cls == Long.class) return ((Number) number(value)).longValue();
    if (cls == double.class || cls == Double.class) return ((Number) number(value)).doubleValue();
    if (cls == float.class || cls == Float.class) return ((Number) number(value)).floatValue();
    if (cls == short.class || cls == Short.class) return ((Number) number(value)).shortValue();
    if (cls == byte.class || cls == Byte.class) return ((Number) number(value)).byteValue();
    if (cls == boolean.class || cls == Boolean.class) {
      // Any string other than "true" (in any case) reads as false, so "yes" becomes false.
      return value instanceof Boolean ? value : Boolean.parseBoolean(String.valueOf(value));
    }
    if (cls == String.class) return String.valueOf(value);
    // The enum constant is matched by its exact name, and an unknown name throws
    // IllegalArgumentException.
    if (cls.isEnum()) return Enum.valueOf((Class<Enum>) cls, String.valueOf(value));
    if (value instanceof Map && isModel(target)) {
      // The nested proxy shares the nested map, so a write through either one is seen by both.
      return generate(cls, (Map<String, Object>) value);
    }
    // Each element is converted to the first type argument, or to Object when the type is raw. A
    // Set target gets a LinkedHashSet in which converted duplicates collapse in first-seen order:
    // [1, 1.0] read as Set<Integer> gives {1}.
    if (value instanceof Collection && (Collection.class.isAssignableFrom(cls) || cls == Object.class)) {
      Type element = target instanceof ParameterizedType ? ((ParameterizedType) target).getActualTypeArguments()[0] : Object.class;
      Collection<Object> out = Set.class.isAssignableFrom(cls) ? new LinkedHashSet<>() : new ArrayList<>();
      for (Object v : (Collection<Object>) value) {
        out.add(convert(v, element));
      }
      return out;
    }
    if (value instanceof Map && Map.class.isAssignableFrom(cls)) {
      // A Map target gets the stored map itself, so changes to it write into the backing data.
      return value;
    }
    if (cls.isInstance(value)) {
      return value;
    }
    // anything else goes through Jackson, e.g. a bean or an array type
    return MAPPER.convertValue(value, MAPPER.constructType(target));
  }

  /**
   * A non-number is parsed as a double from its text, so "7" becomes 7.0 before narrowing. A long
   * beyond 2^53 loses precision on the way.
   */
  private static Object number(Object value) {
    if (value instanceof Number) {
      return value;
    }
    return Double.valueOf(String.valueOf(value));
  }

  /**
   * Wrapper and object types get null, primitives get their zero, and char gets the NUL character.
   */
  private static Object primitiveDefault(Class<?> cls) {
    if (!cls.isPrimitive()) return null;
    if (cls == boolean.class) return false;
    if (cls == char.class) return '\0';
    Map<Class<?>, Object> zeros = new HashMap<>();
    zeros.put(int.class, 0);
    zeros.put(long.class, 0L);
    zeros.put(double.class, 0d);
    zeros.put(float.class, 0f);
    zeros.put(short.class, (short) 0);
    zeros.put(byte.class, (byte) 0);
    return zeros.get(cls);
  }
}
