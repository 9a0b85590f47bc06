package com.ixsadex.fusion.connector.datastore;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.common.primitives.Booleans;
import com.google.common.primitives.Bytes;
import com.google.common.primitives.Chars;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;
import com.google.common.primitives.Shorts;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps a field name to a Solr dynamic field by appending a suffix chosen from the Java type of the
 * value.
 */
public class SolrFieldMapper {
  private static final Logger logger = LoggerFactory.getLogger(SolrFieldMapper.class);

  enum Type {
    STRING,
    DATETIME,
    INTEGER,
    LONG,
    FLOAT,
    DOUBLE,
    BOOLEAN,
    MULTI
  }

  /**
   * Keys are matched by set equality, so a HashSet built by getHints finds an EnumSet key. For
   * example, ("size", 42L) gives "size_l" and ("tags", a list of Strings) gives "tags_ss".
   */
  private static final ImmutableMap<Set<Type>, String> TYPE_MAPPING =
      ImmutableMap.<Set<Type>, String>builder()
          .put(EnumSet.of(Type.STRING), "%s_s")
          .put(EnumSet.of(Type.STRING, Type.MULTI), "%s_ss")
          .put(EnumSet.of(Type.DATETIME), "%s_dt")
          .put(EnumSet.of(Type.DATETIME, Type.MULTI), "%s_dts")
          .put(EnumSet.of(Type.INTEGER), "%s_i")
          .put(EnumSet.of(Type.INTEGER, Type.MULTI), "%s_is")
          .put(EnumSet.of(Type.LONG), "%s_l")
          .put(EnumSet.of(Type.LONG, Type.MULTI), "%s_ls")
          .put(EnumSet.of(Type.FLOAT), "%s_f")
          .put(EnumSet.of(Type.FLOAT, Type.MULTI), "%s_fs")
          .put(EnumSet.of(Type.DOUBLE), "%s_d")
          .put(EnumSet.of(Type.DOUBLE, Type.MULTI), "%s_ds")
          .put(EnumSet.of(Type.BOOLEAN), "%s_b")
          .put(EnumSet.of(Type.BOOLEAN, Type.MULTI), "%s_bs")
          .build();

  /**
   * Empty when the value is null or its type has no mapping. Arrays of short, byte or char land
   * here too, because their boxed elements produce only MULTI.
   */
  public static Optional<String> getFieldName(final String field, final Object value) {
    final Set<Type> hints = getHints(value);
    if (!TYPE_MAPPING.containsKey(hints)) {
      logger.debug("Could not deduce field type for field '{}' with class '{}' with value: {}",
          field,
          value == null ? "null" : value.getClass().getName(),
          value
      );
      return Optional.empty();
    }
    return Optional.of(String.format(TYPE_MAPPING.get(hints), field));
  }

  public static Set<Type> getHints(final Object value) {

    if (value == null) {
      // We can't figure out the type of null
      return Collections.emptySet();
    }

    final Set<Type> types = Sets.newHashSet();

    // Obtaining hints from arrays
    if (value.getClass().isArray()) {
      // Primitive arrays are boxed into lists so they share the collection rules.
      if (value instanceof short[]) {
        types.addAll(getCollectionHints(Shorts.asList((short[]) value)));
      } else if (value instanceof int[]) {
        types.addAll(getCollectionHints(Ints.asList((int[]) value)));
      } else if (value instanceof byte[]) {
        types.addAll(getCollectionHints(Bytes.asList((byte[]) value)));
      } else if (value instanceof char[]) {
        types.addAll(getCollectionHints(Chars.asList((char[]) value)));
      } else if (value instanceof long[]) {
        types.addAll(getCollectionHints(Longs.asList((long[]) value)));
      } else if (value instanceof double[]) {
        types.addAll(getCollectionHints(Doubles.asList((double[]) value)));
      } else if (value instanceof float[]) {
        types.addAll(getCollectionHints(Floats.asList((float[]) value)));
      } else if (value instanceof boolean[]) {
        types.addAll(getCollectionHints(Booleans.asList((boolean[]) value)));
      } else if (value instanceof String[]) {
        types.addAll(getCollectionHints(Arrays.asList((String[]) value)));
      } else {
        // We can't figure out the type of other array elements
        return Collections.emptySet();
      }
    } else if (value instanceof Collection<?>) {
      types.addAll(getCollectionHints((Collection<?>) value));
    } else if (value instanceof Double) {
      types.add(Type.DOUBLE);
    } else if (value instanceof Float) {
      types.add(Type.FLOAT);
    } else if (value instanceof Long) {
      types.add(Type.LONG);
    } else if (value instanceof Integer) {
      types.add(Type.INTEGER);
    } else if (value instanceof Boolean) {
      types.add(Type.BOOLEAN);
    } else if (value instanceof String) {
      types.add(Type.STRING);
    } else if (value instanceof Date) {
      types.add(Type.DATETIME);
    } else if (value instanceof byte[]) {
      // There is no mapping for such type yet
    } else {
      // We can't figure out the type of other objects
      return Collections.emptySet();
    }

    return types;
  }

  private static Set<Type> getCollectionHints(Collection<?> values) {
    // A null element is counted as a null class.
    Set<Class> types =
      values.stream().map(v -> v == null ? null : v.getClass()).collect(Collectors.toSet());

    // When all elements share one class, the first element decides the type and MULTI is added.
    // Nested lists stay {type, MULTI}, so a list of String lists also maps to "_ss".
    if (types.size() == 1) {
      Set<Type> hints = new HashSet<>(getHints(Iterables.get(values, 0)));
      hints.add(Type.MULTI);
      return hints;
    }

    // Mixed or no element types fall back to multi-valued strings
    return new HashSet<>(Arrays.asList(Type.STRING, Type.MULTI));
  }

  /**
   * This isn't perfect, but works in most cases where the original field name
   * doesn't end with a character that indicates a different type, such as _b, _i, _ss, etc.
   * Might return the transformed field name if it was too complicated.
   *
   * @param transformedField the field name after passing through the getFieldName function
   * @param value examine the type of this object to determine the transformation rule
   * @return the original field name
   */
  public static String getOrigFieldName(final String transformedField, final Object value) {
    // The value only decides whether to strip. The suffix itself is never checked against the
    // value's type.
    final Set<Type> hints = getHints(value);
    if (!TYPE_MAPPING.containsKey(hints)) {
      logger.debug("Could not deduce field type for field '{}' with class '{}' with value: {}",
          transformedField,
          value == null ? "null" : value.getClass().getName(),
          value
      );
      return transformedField;
    }

    // The name is cut at the last underscore, so "my_field_ss" becomes "my_field". A name with no
    // underscore, or with one only at index 0, is returned unchanged.
    final int lastIndexOfUnderscore = transformedField.lastIndexOf("_");
    return (lastIndexOfUnderscore > 0)
        ? transformedField.substring(0, lastIndexOfUnderscore)
        : transformedField;
  }
}
