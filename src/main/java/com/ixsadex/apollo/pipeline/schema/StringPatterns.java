package com.ixsadex.apollo.pipeline.schema;

import java.util.regex.Pattern;

/**
 * Patterns that string properties are checked against.
 */
public class StringPatterns {
  /** Letters, digits, '_' and '-', starting with a letter or digit. */
  public static final String VALID_OBJECT_ID = "^[A-Za-z0-9][A-Za-z0-9_\\-]*$";
  public static final Pattern VALID_OBJECT_ID_PATTERN = Pattern.compile(VALID_OBJECT_ID);
}
