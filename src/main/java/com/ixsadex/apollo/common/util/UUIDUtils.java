package com.ixsadex.apollo.common.util;

import java.security.SecureRandom;

/** Random identifiers. Minimal form: only the members the spark part uses. */
public class UUIDUtils {

  private static final String ALPHANUMERIC = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
  private static final SecureRandom RANDOM = new SecureRandom();

  /** A random string of the given length made of letters and digits, starting with a letter. */
  public static String shortAlphanumeric(int length) {
    StringBuilder sb = new StringBuilder(length);
    for (int i = 0; i < length; i++) {
      int bound = i == 0 ? 52 : ALPHANUMERIC.length();
      sb.append(ALPHANUMERIC.charAt(RANDOM.nextInt(bound)));
    }
    return sb.toString();
  }
}
