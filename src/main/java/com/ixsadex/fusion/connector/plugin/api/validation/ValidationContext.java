package com.ixsadex.fusion.connector.plugin.api.validation;

/**
 * Why a config is being validated: it is created, updated, or about to run.
 */
public class ValidationContext {

  public enum ConfigOperation {
    CREATE,
    UPDATE,
    RUN
  }

  private final ConfigOperation configOperation;

  private ValidationContext(ConfigOperation configOperation) {
    this.configOperation = configOperation;
  }

  /**
   * The context of the named operation (CREATE, UPDATE or RUN, any case).
   */
  public static ValidationContext createValidationContext(String operation) {
    return new ValidationContext(ConfigOperation.valueOf(operation.trim().toUpperCase()));
  }

  public static ValidationContext validationContextCreate() {
    return new ValidationContext(ConfigOperation.CREATE);
  }

  public static ValidationContext validationContextRun() {
    return new ValidationContext(ConfigOperation.RUN);
  }

  public ConfigOperation getConfigOperation() {
    return configOperation;
  }

  public boolean isRun() {
    return configOperation == ConfigOperation.RUN;
  }

  @Override
  public String toString() {
    return "ValidationContext{" + configOperation + "}";
  }
}
