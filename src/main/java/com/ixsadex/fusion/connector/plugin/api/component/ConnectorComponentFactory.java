/*
 * Declares the optional components a connector plugin can supply: a config suggester, directory
 * item listing, validation and security filtering.
 */
package com.ixsadex.fusion.connector.plugin.api.component;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.directory.DirectoryItemsComponent;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilterComponent;
import com.ixsadex.fusion.connector.plugin.api.suggester.ConfigSuggesterComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;

import java.util.Optional;

/**
 * Every method defaults to Optional.empty(), so an implementation overrides only the components it
 * provides, and callers must treat an empty result as the component being absent.
 */
public interface ConnectorComponentFactory {
  default Optional<ConfigSuggesterComponent> newConfigSuggester() {
    return Optional.empty();
  }

  /**
   * Apart from the suggester, each component is built from a specific connector configuration, so
   * one is created per config rather than once per plugin.
   */
  default Optional<DirectoryItemsComponent> newDirectoryItemsComponent(ConnectorConfig<?> connectorConfig) {
    return Optional.empty();
  }

  default Optional<ValidationComponent> newValidationComponent(ConnectorConfig<?> config) {
    return Optional.empty();
  }

  default Optional<SecurityFilterComponent> newSecurityFilterComponent(ConnectorConfig<?> config) {
    return Optional.empty();
  }
}
