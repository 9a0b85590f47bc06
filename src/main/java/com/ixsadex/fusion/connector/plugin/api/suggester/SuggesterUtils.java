/*
 * Regular expressions and string constants for recognising what kind of source an input names; the
 * patterns compile once, when the class loads.
 */
package com.ixsadex.fusion.connector.plugin.api.suggester;

import java.util.regex.Pattern;

/**
 * Patterns that recognise what kind of source an input names.
 */
public final class SuggesterUtils {

  /**
   * Matches a drive letter followed by a slash or backslash, or a double-backslash share prefix
   * with a name; the FS checker uses it.
   */
  public static final Pattern WINDOWS_PATH_PATTERN = Pattern.compile("^(?:[a-zA-Z]:[\\\\/]|\\\\\\\\[^\\\\/]+[\\\\/]).*");
  public static final Pattern WEB_PATTERN = Pattern.compile("^(?:www\\.)?[a-zA-Z0-9-]+(?:\\.[a-zA-Z0-9-]+)+(?::\\d+)?(?:/.*)?$");
  /**
   * Matches one or more comma-separated host:port pairs, optionally followed by a path.
   */
  public static final Pattern ZOOKEEPER_PATTERN = Pattern.compile("^[a-zA-Z0-9.-]+:\\d+(?:,[a-zA-Z0-9.-]+:\\d+)*(?:/[\\w/.-]*)?$");
  public static final Pattern ALFRESCO_PATTERN = Pattern.compile("^https?://.+/alfresco(?:/.*)?$");
  public static final Pattern BOX_PATTERN = Pattern.compile("^(?:https?://)?(?:[\\w-]+\\.)?(?:app\\.)?box\\.com(?:/.*)?$");
  public static final Pattern DROPBOX_PATTERN = Pattern.compile("^(?:https?://)?(?:www\\.)?dropbox\\.com(?:/.*)?$");
  public static final Pattern GITHUB_PATTERN = Pattern.compile("^(?:https?://|git@)?(?:www\\.)?github\\.com[/:].*$");
  public static final String DRIVE_URL = "drive.google.com";
  public static final String DOCS_URL = "docs.google.com";
  public static final String SOLR_SUFFIX = "/solr";

  private SuggesterUtils() {
  }
}
