package com.ixsadex.fusion.connector.plugin.api.suggester;

import com.ixsadex.fusion.connector.plugin.api.component.Component;

/**
 * Suggests a connector configuration for an input such as a URL or a path.
 */
public interface ConfigSuggesterComponent extends Component {
  ConnectorConfigSuggestion suggest(String input);
}
