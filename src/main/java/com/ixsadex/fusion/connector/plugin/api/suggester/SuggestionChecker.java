package com.ixsadex.fusion.connector.plugin.api.suggester;

/**
 * Decides whether an input (URL, path, ...) suits a connector type; suggestions of higher
 * priority come first.
 */
public interface SuggestionChecker {
  int getPriority();
}
