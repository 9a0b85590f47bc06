package com.ixsadex.fusion.connector.plugin.api.validation.result;

import java.util.Set;

/**
 * The outcome of a validation: valid when there are no errors.
 */
public interface ValidationResult<T> {

  Set<T> getErrors();

  default boolean isValid() {
    return getErrors().isEmpty();
  }

  default boolean hasErrors() {
    return !isValid();
  }
}
