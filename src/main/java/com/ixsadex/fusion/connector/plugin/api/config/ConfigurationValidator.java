package com.ixsadex.fusion.connector.plugin.api.config;

import com.ixsadex.fusion.schema.ValidationError;

import java.util.List;

/**
 * Checks a job's configuration before the job runs.
 */
public interface ConfigurationValidator {

  /**
   * Validates again; false if there are errors.
   */
  boolean validate();

  /**
   * The errors of the last validation.
   */
  List<ValidationError> getErrors();

  default boolean hasErrors() {
    List<ValidationError> errors = getErrors();
    return errors != null && !errors.isEmpty();
  }
}
