package com.ixsadex.apollo.common.util;

import java.security.SecureRandom;
import java.util.UUID;

/**
 * Random identifiers of various lengths.
 */
public class UUIDUtils {
  private static final char[] ALPHANUMERIC = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
  private static final int DEFAULT_ALPHANUMERIC_LENGTH = 10;
  private static final SecureRandom RANDOM = new SecureRandom();

  private UUIDUtils() {
  }

  /** A random UUID string, e.g. "0f8fad5b-d9cb-469f-a165-70867728950e". */
  public static String randomId() {
    return UUID.randomUUID().toString();
  }

  /** The first 8 hex digits of a random UUID. */
  public static String shortRandomId() {
    return randomId().substring(0, 8);
  }

  /** A random UUID prefixed by the current time in hex, so ids sort roughly by creation time. */
  public static String timedRandomId() {
    return Long.toHexString(System.currentTimeMillis()) + "-" + randomId();
  }

  /** Ten random letters and digits. */
  public static String shortAlphanumeric() {
    return shortAlphanumeric(DEFAULT_ALPHANUMERIC_LENGTH);
  }

  public static String shortAlphanumeric(int length) {
    char[] chars = new char[length];
    for (int i = 0; i < length; i++) {
      chars[i] = ALPHANUMERIC[RANDOM.nextInt(ALPHANUMERIC.length)];
    }
    return new String(chars);
  }
}
