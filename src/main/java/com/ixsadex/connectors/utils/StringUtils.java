package com.ixsadex.connectors.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and flag conversions used by connector models and datasource types.
 */
public final class StringUtils {

  private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
  private static final String DATE_FORMAT_NO_MILLIS = "yyyy-MM-dd'T'HH:mm:ss'Z'";

  private StringUtils() {
  }

  /** ISO-8601 in UTC, e.g. "2016-03-01T12:30:00.000Z". */
  public static String formatDate(Date date) {
    return format(DATE_FORMAT).format(date);
  }

  /** Parses what {@link #formatDate(Date)} writes; milliseconds may be left out. */
  public static Date parseDate(String date) throws ParseException {
    try {
      return format(DATE_FORMAT).parse(date);
    } catch (ParseException e) {
      return format(DATE_FORMAT_NO_MILLIS).parse(date);
    }
  }

  /**
   * A flag from a JSON value: Boolean as is, numbers true unless 0, strings "true", "yes", "on"
   * and "1" (any case) true; null and anything else false.
   */
  public static boolean getBoolean(Object value) {
    if (value instanceof Boolean) {
      return (Boolean) value;
    }
    if (value instanceof Number) {
      return ((Number) value).doubleValue() != 0;
    }
    if (value == null) {
      return false;
    }
    String s = value.toString().trim().toLowerCase(Locale.ROOT);
    return s.equals("true") || s.equals("yes") || s.equals("on") || s.equals("1");
  }

  private static SimpleDateFormat format(String pattern) {
    SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f;
  }
}
