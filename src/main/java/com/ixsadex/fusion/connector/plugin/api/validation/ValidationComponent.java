package com.ixsadex.fusion.connector.plugin.api.validation;

import com.ixsadex.fusion.connector.plugin.api.component.Component;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;

/**
 * A plugin's own checks of a connector config, run when the config is created, updated or about
 * to run.
 */
public interface ValidationComponent extends Component {

  ConnectorConfigValidationResult validateConfig(ValidationContext validationContext);
}
