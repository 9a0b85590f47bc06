package com.ixsadex.fusion.connector.plugin.api.suggester;

import java.util.function.Predicate;

/**
 * The connector types (of the plugin SDK) that can be suggested, each with the inputs it suits.
 * The constant name is the type in upper case with '-' as '_'.
 */
public enum ConnectorConfigSuggestionChecker implements SuggestionChecker, Predicate<String> {

  FS("fs", "File System", 190, input ->
      input.startsWith("/") || input.startsWith("file:") || SuggesterUtils.WINDOWS_PATH_PATTERN.matcher(input).matches());

  private final String type;
  private final String title;
  private final int priority;
  private final Predicate<String> checker;

  ConnectorConfigSuggestionChecker(String type, String title, int priority, Predicate<String> checker) {
    this.type = type;
    this.title = title;
    this.priority = priority;
    this.checker = checker;
  }

  public String getType() {
    return type;
  }

  public String getTitle() {
    return title;
  }

  /**
   * The type as plugins register it, e.g. "ixsadex.fs".
   */
  public String getFullType() {
    return "ixsadex." + type;
  }

  @Override
  public int getPriority() {
    return priority;
  }

  /**
   * Expects a non-null input.
   */
  @Override
  public boolean test(String input) {
    return checker.test(input);
  }
}
