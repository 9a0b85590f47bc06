/*
 * Lets the framework validate the connector config on request, using the config and config
 * validator injected here.
 */
package com.ixsadex.fusion.connector.plugins.localfs.validation;

import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationContext;
import com.ixsadex.fusion.connector.plugin.api.validation.Validator;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.connector.plugins.localfs.LocalFSConfig;

import javax.inject.Inject;

public class LocalFSValidationComponent implements ValidationComponent {

  private final LocalFSConfig config;
  private final Validator<LocalFSConfig, ConnectorConfigValidationResult> validator;

  @Inject
  public LocalFSValidationComponent(LocalFSConfig config, Validator<LocalFSConfig, ConnectorConfigValidationResult> validator) {
    this.config = config;
    this.validator = validator;
  }

  @Override
  public ConnectorConfigValidationResult validateConfig(ValidationContext validationContext) {
    // When the context does not ask for a run, nothing is checked and an empty result for the
    // config is returned; otherwise the bound LocalFSConnectorConfigValidator decides.
    if (validationContext.isRun()) {
      return validator.validate(config);
    }
    return ConnectorConfigValidationResult.builder(config).build();
  }

}
