package com.ixsadex.apollo.common.blobs;

import java.util.regex.Pattern;

/**
 * Blob metadata travels over HTTP as headers named "fusion-blob-" + key.
 */
public class BlobHeaders {
  public static final String PREFIX = "fusion-blob-";

  // RFC 7230 token characters, which is what a header name may consist of.
  private static final Pattern HEADER_NAME = Pattern.compile("[!#$%&'*+\\-.^_`|~0-9A-Za-z]+");

  private BlobHeaders() {
  }

  public static String addPrefix(String key) {
    return PREFIX + key;
  }

  /** The metadata key of a prefixed header name; names without the prefix are returned as is. */
  public static String stripPrefix(String headerName) {
    if (headerName != null && headerName.regionMatches(true, 0, PREFIX, 0, PREFIX.length())) {
      return headerName.substring(PREFIX.length());
    }
    return headerName;
  }

  public static boolean hasPrefix(String headerName) {
    return headerName != null && headerName.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
  }

  /** True if the name is a syntactically valid HTTP header name. */
  public static boolean isValid(String headerName) {
    return headerName != null && HEADER_NAME.matcher(headerName).matches();
  }
}
