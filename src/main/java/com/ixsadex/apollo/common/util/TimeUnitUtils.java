package com.ixsadex.apollo.common.util;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** Parsing of time unit names. */
public class TimeUnitUtils {

  private TimeUnitUtils() {
  }

  /**
   * The TimeUnit named by the string, case-insensitively, singular or plural ("second",
   * "SECONDS", "ms"...); the default for null, empty or unknown names.
   */
  public static TimeUnit getTimeUnit(String name, TimeUnit defaultUnit) {
    if (name == null || name.trim().isEmpty()) {
      return defaultUnit;
    }
    String n = name.trim().toUpperCase(Locale.ROOT);
    switch (n) {
      case "NS":
        return TimeUnit.NANOSECONDS;
      case "US":
        return TimeUnit.MICROSECONDS;
      case "MS":
        return TimeUnit.MILLISECONDS;
      case "S":
      case "SEC":
        return TimeUnit.SECONDS;
      case "M":
      case "MIN":
        return TimeUnit.MINUTES;
      case "H":
        return TimeUnit.HOURS;
      case "D":
        return TimeUnit.DAYS;
      default:
        break;
    }
    if (!n.endsWith("S")) {
      n = n + "S";
    }
    try {
      return TimeUnit.valueOf(n);
    } catch (IllegalArgumentException e) {
      return defaultUnit;
    }
  }
}
