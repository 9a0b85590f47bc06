package com.ixsadex.utils;

/** String helpers for loosely typed configuration values. */
public final class StringUtils {

  private StringUtils() {
  }

  /** True for a Boolean true or a string "true"/"yes"/"on"/"1" (any case); false otherwise, including null. */
  public static boolean getBoolean(Object value) {
    if (value == null) {
      return false;
    }
    if (value instanceof Boolean) {
      return (Boolean) value;
    }
    String s = value.toString().trim();
    return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on") || s.equals("1");
  }
}
