package com.ixsadex.fusion.connector.plugin.api.validation;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ValidationResult;

import java.util.Iterator;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Checks an input (a connector config, an item to fetch, ...).
 */
@FunctionalInterface
public interface Validator<I, R extends ValidationResult<?>> {

  R validate(I input);

  /**
   * Runs a list of validators on an item to fetch and stops at the first one that fails, since
   * later checks may rely on earlier ones (e.g. reading the size of a file that does not exist).
   */
  abstract class AbstractFetchInputValidator<I> implements Validator<I, FetchInputValidationResult> {

    protected abstract Supplier<Stream<Validator<I, FetchInputValidationResult>>> validators(I input);

    @Override
    public FetchInputValidationResult validate(I input) {
      Iterator<Validator<I, FetchInputValidationResult>> it = validators(input).get().iterator();
      while (it.hasNext()) {
        FetchInputValidationResult result = it.next().validate(input);
        if (!result.isValid()) {
          return result;
        }
      }
      return FetchInputValidationResult.builder().build();
    }
  }

  /**
   * Runs all validators of a connector config and reports all their errors and warnings together.
   */
  abstract class AbstractConnectorConfigValidator<C extends ConnectorConfig<?>> implements Validator<C, ConnectorConfigValidationResult> {

    protected abstract Supplier<Stream<Validator<C, ConnectorConfigValidationResult>>> validators(C input);

    @Override
    public ConnectorConfigValidationResult validate(C input) {
      ConnectorConfigValidationResult.Builder builder = ConnectorConfigValidationResult.builder(input);
      validators(input).get().map(v -> v.validate(input)).forEach(r -> builder
          .withErrors(r.getErrors())
          .withWarnings(r.getWarnings()));
      return builder.build();
    }
  }
}
