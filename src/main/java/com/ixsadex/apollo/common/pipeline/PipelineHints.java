/*
 * Derives a set of string hints describing a value's shape and Java type. getHints sorts the value
 * into scalar, collection or array, and maps the scalar or the shared element type to a type
 * constant through the getTypeHint overloads. Collections or arrays of more than one entry also
 * get FIELD_MULTI_VALUED, and byte arrays get TYPE_BINARY alone. The class holds no state; every
 * method is static.
 */
package com.ixsadex.apollo.common.pipeline;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.ClassUtils;
import org.joda.time.DateTime;

public class PipelineHints {

  public static final String FIELD_MULTI_VALUED = "field_multi_valued";

  public static final String NAME_FINALIZED = "name_finalized";

  public static final String NAME_NOT_FINALIZED = "name_not_finalized";

  public static final String TYPE_DATE = "type_date";

  public static final String TYPE_INTEGER = "type_integer";

  public static final String TYPE_LONG = "type_long";

  public static final String TYPE_FLOAT = "type_float";

  public static final String TYPE_DOUBLE = "type_double";

  public static final String TYPE_TRIE = "type_trie";

  public static final String TYPE_STRING = "type_string";

  public static final String TYPE_BOOLEAN = "type_boolean";

  public static final String TYPE_LOCATION = "type_location";

  public static final String TYPE_BINARY = "type_binary";

  public static final String TEXT_EN = "text_en";

  public static final String MISMATCHED_TYPE = "mismatched_type";

  public static final String NOT_INDEXED = "not_indexed";

  public static final String NOT_STORED = "not_stored";

  public static Set<String> getHints(Object value) {
    // A null value yields the immutable empty set, so callers must not add to the result in that
    // case.
    if (value == null) {
      return Collections.emptySet();
    }
    Set<String> hints = new HashSet<>();
    if (!value.getClass().isArray() && !(value instanceof Collection)) {
      String hint = getTypeHint(value);
      if (hint != null) {
        hints.add(hint);
      }
    } else {
      Class<?> componentType = null;
      boolean byteArray = false;
      if (!value.getClass().isArray()) {
        // A collection of one element or none is not marked multi-valued.
        if (((Collection<?>) value).size() > 1) {
          hints.add(FIELD_MULTI_VALUED);
        }
        // Finds a shared element type: the first non-null element sets it, a later element whose
        // class is a supertype widens it, and an unrelated class ends the search with no type. For
        // example [1, 2L] gives Integer then Long, neither assignable to the other, so only
        // FIELD_MULTI_VALUED is returned. Null elements are skipped.
        for (final Object v : (Collection<?>) value) {
          if (v != null) {
            if (componentType == null) {
              componentType = v.getClass();
            }
            if (!componentType.isAssignableFrom(v.getClass())) {
              if (v.getClass().isAssignableFrom(componentType)) {
                componentType = v.getClass();
              } else {
                componentType = null;
                break;
              }
            }
          }
        }
      } else {
        // Arrays use their declared component type, so an Object[] holding Integers gets no type
        // hint, while an int[] reaches TYPE_INTEGER through the wrapper.
        componentType = value.getClass().getComponentType();
        byteArray = isByteArray(componentType);
        // Byte arrays, primitive or boxed, count as one binary value: never multi-valued and never
        // given a numeric hint.
        if (byteArray) {
          hints.add(TYPE_BINARY);
        } else if (Array.getLength(value) > 1) {
          hints.add(FIELD_MULTI_VALUED);
        }
      }
      if (componentType != null && !byteArray) {
        String hint = getTypeHint(componentType);
        if (hint != null) {
          hints.add(hint);
        }
      }
    }
    return hints;
  }

  private static boolean isByteArray(Class<?> componentType) {
    if (componentType == null) {
      return false;
    } else {
      if (Byte.class.isAssignableFrom(componentType) || byte.class.isAssignableFrom(componentType)) {
        return true;
      } else {
        return false;
      }
    }
  }

  public static String getTypeHint(Object value) {
    if (value == null) {
      return null;
    }
    Class<?> c = value.getClass();
    return getTypeHint(c);
  }

  /**
   * Primitives are boxed first, so int and Integer give the same hint. BigInteger shares TYPE_LONG
   * with Long and BigDecimal shares TYPE_DOUBLE with Double; String and all other classes return
   * null. The class must not be null.
   */
  public static String getTypeHint(Class<?> c) {
    if (c.isPrimitive()) {
      c = ClassUtils.primitiveToWrapper(c);
    }
    if (Boolean.class.isAssignableFrom(c)) {
      return TYPE_BOOLEAN;
    } else if (Date.class.isAssignableFrom(c) || DateTime.class.isAssignableFrom(c)) {
      return TYPE_DATE;
    } else if (Integer.class.isAssignableFrom(c)) {
      return TYPE_INTEGER;
    } else if (BigInteger.class.isAssignableFrom(c) || Long.class.isAssignableFrom(c)) {
      return TYPE_LONG;
    } else if (Float.class.isAssignableFrom(c)) {
      return TYPE_FLOAT;
    } else if (BigDecimal.class.isAssignableFrom(c) || Double.class.isAssignableFrom(c)) {
      return TYPE_DOUBLE;
    } else {
      return null;
    }
  }
}
