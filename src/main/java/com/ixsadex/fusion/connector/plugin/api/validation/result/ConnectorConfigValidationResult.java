/*
 * Records the outcome of validating a ConnectorConfig: the config itself, ValidationError entries
 * kept by the base class, and plain-string warnings. Instances come only from the nested Builder,
 * which gathers errors and warnings into hash sets, so duplicates collapse. Getters return
 * unmodifiable views of those sets.
 */
package com.ixsadex.fusion.connector.plugin.api.validation.result;

import com.google.common.collect.Sets;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.schema.ValidationError;

import java.util.Collections;
import java.util.Set;

public class ConnectorConfigValidationResult extends AbstractValidationResult<ValidationError> {
  private final ConnectorConfig connectorConfig;
  private final Set<String> validationWarnings;

  private ConnectorConfigValidationResult(final Builder builder) {
    super(builder);
    connectorConfig = builder.connectorConfig;
    validationWarnings = builder.warnings;
  }

  public ConnectorConfig getConnectorConfig() {
    return connectorConfig;
  }

  public Set<String> getWarnings() {
    return Collections.unmodifiableSet(validationWarnings);
  }

  /**
   * This is true once any warning is present; errors are checked separately through getErrors.
   */
  public boolean hasWarnings() {
    return !validationWarnings.isEmpty();
  }

  public static Builder builder(ConnectorConfig connectorConfig) {
    return Builder.builder(connectorConfig);
  }

  public static class Builder extends AbstractValidationResult.Builder<Builder, ValidationError> {
    private ConnectorConfig connectorConfig;
    /**
     * The set starts empty, so hasWarnings stays false until withWarnings adds an entry.
     */
    private Set<String> warnings = Sets.newHashSet();

    private Builder(ConnectorConfig connectorConfig) {
      this.connectorConfig = connectorConfig;
    }

    public Builder withWarnings(final Set<String> warnings) {
      this.warnings.addAll(warnings);
      return this;
    }

    /**
     * The varargs are wrapped in a hash set first, so withWarnings("a", "a") stores one warning.
     */
    public Builder withWarnings(final String... warnings) {
      return this.withWarnings(Sets.newHashSet(warnings));
    }

    @Override
    public ConnectorConfigValidationResult build() {
      return new ConnectorConfigValidationResult(this);
    }

    public static Builder builder(ConnectorConfig connectorConfig) {
      return new Builder(connectorConfig);
    }

    /**
     * Copies an existing result's config, errors and warnings into a fresh builder, so more
     * entries can be added and a new result built without touching the old one.
     */
    public static Builder builder(ConnectorConfigValidationResult validationResult) {
      return Builder.builder(validationResult.getConnectorConfig())
          .withErrors(validationResult.getErrors())
          .withWarnings(validationResult.getWarnings());
    }
  }
}
