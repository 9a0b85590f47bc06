/*
 * Builds a config suggestion for user input by filling the connector's default config with that
 * input as the single initial item id.
 */
package com.ixsadex.fusion.connector.plugins.localfs.suggester;

import com.ixsadex.fusion.connector.plugin.api.suggester.ConfigSuggesterComponent;
import com.ixsadex.fusion.connector.plugin.api.suggester.ConnectorConfigSuggestion;
import com.ixsadex.fusion.connector.plugin.api.suggester.ConnectorConfigSuggestionChecker;
import com.ixsadex.fusion.connector.plugin.api.suggester.SuggesterHelper;
import com.ixsadex.fusion.connector.plugins.localfs.LocalFSConfig;

import java.util.Arrays;
import java.util.Map;

public class LocalFSConfigSuggesterComponent implements ConfigSuggesterComponent {

  @Override
  public ConnectorConfigSuggestion suggest(String input) {
    // The cast that follows needs a mutable map under properties; a missing entry gives a
    // NullPointerException and a non-map a ClassCastException.
    Map<String, Object> config = SuggesterHelper.suggestConfig(LocalFSConfig.class);
    ((Map<String, Object>)config.get("properties")).put("initialItemIds", Arrays.asList(input));
    return new ConnectorConfigSuggestion(
        config,
        ConnectorConfigSuggestionChecker.FS.getFullType(),
        ConnectorConfigSuggestionChecker.FS.getTitle());
  }

}
