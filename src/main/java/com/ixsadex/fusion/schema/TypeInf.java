/*
 * Sorts classes into integer kinds (the four primitive integer types, their wrappers and
 * BigInteger) and decimal kinds (float, double, their wrappers and BigDecimal). Any other class,
 * including char, Number or AtomicInteger, is neither.
 */
package com.ixsadex.fusion.schema;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Classifies Java value types the way the schema does: integer or decimal numbers.
 */
public final class TypeInf {

  private TypeInf() {
  }

  public static boolean isIntegerType(Class<?> type) {
    return type == Integer.class || type == int.class || type == Long.class || type == long.class
        || type == Short.class || type == short.class || type == Byte.class || type == byte.class
        || type == BigInteger.class;
  }

  public static boolean isDecimalType(Class<?> type) {
    return type == Double.class || type == double.class || type == Float.class || type == float.class
        || type == BigDecimal.class;
  }
}
