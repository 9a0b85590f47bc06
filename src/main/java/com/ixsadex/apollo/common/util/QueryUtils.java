package com.ixsadex.apollo.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Normalisation of user queries, e.g. for signals and recommendations.
 */
public class QueryUtils {
  private static final Pattern WHITESPACE = Pattern.compile("\\s+");
  private static final Pattern PUNCTUATION = Pattern.compile("[^\\p{L}\\p{N}\\s]+");

  private QueryUtils() {
  }

  /**
   * Trims the query and collapses runs of whitespace into one space; optionally lower-cases it and
   * removes punctuation (everything but letters, digits and whitespace).
   */
  public static String cleanup(String query, boolean lowercase, boolean removePunctuation) {
    if (query == null) {
      return null;
    }
    String q = query;
    if (removePunctuation) {
      q = PUNCTUATION.matcher(q).replaceAll(" ");
    }
    q = WHITESPACE.matcher(q.trim()).replaceAll(" ");
    if (lowercase) {
      q = q.toLowerCase(Locale.ROOT);
    }
    return q;
  }

  /** Lower-cased, trimmed, single-spaced form, so queries that differ only in case or spacing match. */
  public static String getCanonicalForm(String query) {
    return cleanup(query, true, false);
  }

  /** A name-based UUID of the canonical form: equal for queries with the same canonical form. */
  public static String getQueryUUID(String query) {
    String canonical = getCanonicalForm(query == null ? "" : query);
    return UUID.nameUUIDFromBytes(canonical.getBytes(StandardCharsets.UTF_8)).toString();
  }
}
