package com.ixsadex.apollo.common.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

/**
 * String helpers used across Fusion.
 */
public class StringUtils {

  private StringUtils() {
  }

  public static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }

  /** Comma-separated string forms of the elements in iteration order, e.g. "a,b,c". */
  public static String toStringList(Collection<?> values) {
    if (values == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    for (Object value : values) {
      if (sb.length() > 0) {
        sb.append(',');
      }
      sb.append(value);
    }
    return sb.toString();
  }

  /** The trimmed, non-empty parts of a comma-separated list: the inverse of toStringList. */
  public static java.util.List<String> toList(String commaSeparated) {
    java.util.List<String> result = new java.util.ArrayList<>();
    if (commaSeparated != null) {
      for (String part : commaSeparated.split(",")) {
        String trimmed = part.trim();
        if (!trimmed.isEmpty()) {
          result.add(trimmed);
        }
      }
    }
    return result;
  }

  public static String toStringList(Object[] values) {
    return values == null ? "" : toStringList(Arrays.asList(values));
  }

  /**
   * Replaces all occurrences of each search string by the replacement at the same index, in one
   * pass from left to right: at each position the first search string (in list order) that
   * matches there is replaced, and replaced text is not searched again. With caseSensitive
   * false, matching ignores case.
   */
  public static String replaceEach(String text, String[] searchList, String[] replacementList, boolean caseSensitive) {
    if (text == null || text.isEmpty() || searchList == null || replacementList == null || searchList.length == 0) {
      return text;
    }
    if (searchList.length != replacementList.length) {
      throw new IllegalArgumentException("Search and replace lists must have the same length: "
          + searchList.length + " vs " + replacementList.length);
    }
    String haystack = caseSensitive ? text : text.toLowerCase(Locale.ROOT);
    String[] needles = new String[searchList.length];
    for (int i = 0; i < searchList.length; i++) {
      String s = searchList[i];
      needles[i] = s == null || caseSensitive ? s : s.toLowerCase(Locale.ROOT);
    }
    // Lower-casing can change the length of some characters; fall back to exact matching then.
    if (haystack.length() != text.length()) {
      haystack = text;
      needles = searchList;
    }
    StringBuilder sb = new StringBuilder(text.length());
    int pos = 0;
    outer:
    while (pos < text.length()) {
      for (int i = 0; i < needles.length; i++) {
        String needle = needles[i];
        if (needle != null && !needle.isEmpty() && replacementList[i] != null && haystack.startsWith(needle, pos)) {
          sb.append(replacementList[i]);
          pos += needle.length();
          continue outer;
        }
      }
      sb.append(text.charAt(pos++));
    }
    return sb.toString();
  }
}
