/*
 * Checks a connector configuration in stages and returns a result object listing any validation
 * errors. The two public methods each build a fresh inner wrapper with a run or create context.
 * The wrapper first requires the config's type to have an active plugin listener, then checks the
 * config data against that plugin's schema, then sends a validate request to the plugin and
 * collects the errors it returns. For a run, the pipeline id and parser id are then checked
 * through the pipeline and parser clients. A stage that reports errors returns at once, so the
 * stages after it are skipped.
 */
package com.ixsadex.fusion.service.connectors.api.config;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationContext;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos;
import com.ixsadex.fusion.schema.ValidationError;
import com.ixsadex.fusion.schema.types.ObjectType;
import com.ixsadex.fusion.schema.validator.SchemaValidator;
import com.ixsadex.fusion.service.FusionIndexPipelineClient;
import com.ixsadex.fusion.service.FusionParsersClient;
import com.ixsadex.fusion.service.client.connectors.ConfigConverter;
import com.ixsadex.fusion.service.client.connectors.ObjectProtosConverter;
import com.ixsadex.fusion.service.connectors.api.exceptions.ServiceException;
import com.ixsadex.fusion.service.connectors.plugin.ConnectorServerStreamObserverRegistry;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectorConfigValidator {

  private static final Logger logger = LoggerFactory.getLogger(ConnectorConfigValidator.class);

  /**
   * Registry of active plugins, used for three things: checking that the type has a listener,
   * fetching its schema and sending it the validate request.
   */
  private final ConnectorServerStreamObserverRegistry activePlugins;
  private final FusionIndexPipelineClient fusionIndexPipelines;
  private final FusionParsersClient fusionParsersClient;

  @Inject
  public ConnectorConfigValidator(final ConnectorServerStreamObserverRegistry activePlugins,
                                  final FusionIndexPipelineClient fusionIndexPipelines,
                                  final FusionParsersClient fusionParsersClient) {
    this.activePlugins = activePlugins;
    this.fusionIndexPipelines = fusionIndexPipelines;
    this.fusionParsersClient = fusionParsersClient;
  }

  /**
   * Runs the full create-level checks and, if they pass, also checks that the pipeline and parser
   * exist.
   */
  public ConnectorConfigValidationResult validateRun(final ConnectorConfig connectorConfig) {
    final ValidatorWrapper validator = new ValidatorWrapper(connectorConfig, ValidationContext.validationContextRun());
    return validator.validate();
  }

  public ConnectorConfigValidationResult validateCreateOrUpdate(final ConnectorConfig connectorConfig) {
    final ValidatorWrapper validator = new ValidatorWrapper(connectorConfig, ValidationContext.validationContextCreate());
    return validator.validate();
  }

  /**
   * A new wrapper is built for each call, so no per-call state is shared between validations; as a
   * non-static inner class it reaches the outer class's registry and clients.
   */
  private class ValidatorWrapper {
    private final ConnectorConfig connectorConfig;
    private final ValidationContext validationContext;
    private final String type;

    private ValidatorWrapper(final ConnectorConfig connectorConfig, final ValidationContext validationContext) {
      this.connectorConfig = connectorConfig;
      this.validationContext = validationContext;
      // The type is read once here, and every later stage uses this value.
      this.type = connectorConfig.type();
    }

    private ConnectorConfigValidationResult validate() {
      // UPDATE and any unknown operation take the same path as CREATE here; the difference only
      // reaches the plugin through validateBuilder.
      switch (validationContext.getConfigOperation()) {
        case RUN:
          return validateRun();
        case CREATE:
        case UPDATE:
        default:
          return validateCreateOrUpdate();
      }
    }

    private ConnectorConfigValidationResult validateRun() {
      // If the create-level checks report any error, that result is returned and the pipeline and
      // parser services are never called.
      final ConnectorConfigValidationResult result = validateCreateOrUpdate();
      if (!result.getErrors().isEmpty()) {
        return result;
      }
      // Both checks always run, so one result can carry both errors; a null return means no error
      // and is dropped by the varargs overload.
      final ValidationError pipelineError = validatePipelineId();
      final ValidationError parserError = validateParserId();
      return validationResult(pipelineError, parserError);
    }

    private ConnectorConfigValidationResult validateCreateOrUpdate() {
      // A missing type, or a type no plugin is listening for, throws not-found instead of
      // returning a result, so callers get an exception rather than an error list.
      if (Strings.isNullOrEmpty(type) || !activePlugins.hasPluginListener(type)) {
        throw ServiceException.notFound("Invalid configuration",
                String.format("Value for property, 'type' [%s] does not match any known Connector type.", type));
      }
      final Optional<ObjectType> schemaType = activePlugins.getSchema(type);
      // A listening plugin with no schema is reported as an error on field "type" with code
      // "value-not-allowed".
      if (!schemaType.isPresent()) {
        return validationResult(new ValidationError("type", type, "value-not-allowed"));
      }
      final ObjectType schema = schemaType.get();
      final SchemaValidator schemaValidator = new SchemaValidator(schema, connectorConfig._data());
      schemaValidator.validate();
      // Schema errors are returned without asking the plugin, so the plugin only sees data that
      // already matches its schema.
      if (!schemaValidator.isValid()) {
        return validationResult(schemaValidator.getValidationErrors());
      }

      return pluginValidation();
    }

    /**
     * Returns null when the pipeline exists; unlike the parser id, an empty pipeline id is not
     * skipped and is passed to exists as it is.
     */
    private ValidationError validatePipelineId() {
      final String pipelineId = connectorConfig.pipelineId();
      if (fusionIndexPipelines.exists(pipelineId)) {
        return null;
      } else {
        return new ValidationError("properties.pipelineId", pipelineId, "pipeline does not exists.");
      }
    }

    private ValidationError validateParserId() {
      final String parserId = connectorConfig.parserId();
      // An empty or null parser id is allowed and only logged.
      if (Strings.isNullOrEmpty(parserId)) {
        logger.warn("ParseId is empty or null, skipping its validation");
        return null;
      }
      final FusionValueResponse<ParserConfig> response = fusionParsersClient.getParserConfiguration(parserId);
      // Any unsuccessful response becomes an error whose message includes the response's own error
      // message.
      if (response.isSuccessful()) {
        return null;
      } else {
        final String message = String.format("Error validating parserId[%s]: %s",
                parserId,
                response.getError().getMessage());
        return new ValidationError("properties.parserId", parserId, message);
      }
    }

    private ConnectorConfigValidationResult pluginValidation() {
      // The request carries a random UUID as its request id, the config converted to its proto
      // form and the operation taken from the validation context.
      final PluginProtos.ApiCall pluginValidateReq = PluginProtos.ApiCall.newBuilder()
              .setRequestId(UUID.randomUUID().toString())
              .setValidateConfigReq(PluginProtos.ValidateConfigReq.newBuilder()
                      .setConnectorConfig(ConfigConverter.toConnectorConfigProto(connectorConfig))
                      .setValidationContext(validateBuilder().build()))
              .build();
      try {
        final PluginProtos.PluginCall pluginResponse = activePlugins.sendAndGetOne(type, pluginValidateReq);
        // Each plugin error is turned into a ValidationError with its field, converted value, code
        // and message, and collected into a set.
        if (pluginResponse.getValidateConfigRes().getErrorsCount() > 0) {
          return validationResult(pluginResponse.getValidateConfigRes().getErrorsList().stream()
                  .map(error -> new ValidationError(error.getField(), ObjectProtosConverter.convert(error.getValue()),
                          error.getCode(), error.getMessage()))
                  .collect(Collectors.toSet()));
        }
      } catch (final Throwable ex) {
        // Any throwable inside the try, including a failure while converting the plugin's errors,
        // is wrapped as an internal ServiceException with the cause attached.
        throw ServiceException.internal("Plugin can not handle the request", ex);
      }
      // The plugin sent no errors, so an empty result is returned.
      return validationResult();
    }

    private PluginProtos.ValidateContext.Builder validateBuilder() {
      final PluginProtos.ValidateContext.Builder validationBuilder = PluginProtos.ValidateContext.newBuilder();
      // Maps the internal operation onto the proto enum; anything other than RUN or UPDATE is sent
      // as CREATE.
      switch (validationContext.getConfigOperation()) {
        case RUN:
          validationBuilder.setOperation(PluginProtos.ValidateContext.Operation.RUN);
          break;
        case UPDATE:
          validationBuilder.setOperation(PluginProtos.ValidateContext.Operation.UPDATE);
          break;
        case CREATE:
        default:
          validationBuilder.setOperation(PluginProtos.ValidateContext.Operation.CREATE);
          break;
      }
      return validationBuilder;
    }

    private ConnectorConfigValidationResult validationResult() {
      return ConnectorConfigValidationResult
              .builder(connectorConfig)
              .build();
    }

    /**
     * Null entries are filtered out; for example, validateRun passing (null, null) yields a result
     * with an empty error set.
     */
    private ConnectorConfigValidationResult validationResult(final ValidationError... errors) {
      return validationResult(Arrays.stream(errors)
              .filter(Objects::nonNull)
              .collect(Collectors.toSet()));
    }

    /**
     * Guava's ImmutableSet rejects null, so this overload must only be given a non-null error.
     */
    private ConnectorConfigValidationResult validationResult(final ValidationError error) {
      return validationResult(ImmutableSet.<ValidationError>builder().add(error).build());
    }

    /**
     * Every overload ends here, building the result for the same config with the given error set.
     */
    private ConnectorConfigValidationResult validationResult(final Set<ValidationError> errors) {
      return ConnectorConfigValidationResult
              .builder(connectorConfig)
              .withErrors(errors)
              .build();
    }
  }
}
