package com.ixsadex.connectors.utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * URL checks for datasource suggestions.
 */
public final class UrlUtils {

  private UrlUtils() {
  }

  /**
   * True when the input parses as an absolute URI whose scheme is one of the given ones (any
   * case); hierarchical schemes other than "file" and "jdbc" also need a host.
   */
  public static boolean isValidURL(String input, String... schemes) {
    if (input == null || input.trim().isEmpty()) {
      return false;
    }
    String url = input.trim();
    URI uri;
    try {
      uri = new URI(url);
    } catch (URISyntaxException e) {
      return false;
    }
    String scheme = uri.getScheme();
    if (scheme == null) {
      return false;
    }
    scheme = scheme.toLowerCase(Locale.ROOT);
    for (String allowed : schemes) {
      if (scheme.equals(allowed.toLowerCase(Locale.ROOT))) {
        return uri.isOpaque() || "file".equals(scheme) || "jdbc".equals(scheme) || uri.getHost() != null
            || uri.getAuthority() != null;
      }
    }
    return false;
  }
}
