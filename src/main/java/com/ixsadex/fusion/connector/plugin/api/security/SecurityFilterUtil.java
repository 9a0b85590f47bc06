package com.ixsadex.fusion.connector.plugin.api.security;

import org.apache.solr.client.solrj.util.ClientUtils;

/**
 * Helpers for building security filter queries.
 */
public final class SecurityFilterUtil {

  private SecurityFilterUtil() {
  }

  /**
   * Escapes the characters that have a meaning in Solr query syntax, so a value (e.g. a data
   * source id) can be used as a term.
   */
  public static String escapeQueryChars(String value) {
    return ClientUtils.escapeQueryChars(value);
  }
}
