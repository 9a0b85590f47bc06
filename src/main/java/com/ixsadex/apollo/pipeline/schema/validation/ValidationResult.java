/*
 * Wraps the outcome of validating one object as a fixed list of errors, where an empty list means
 * valid. A failing outcome can be turned into a RESTValidationError.
 */
package com.ixsadex.apollo.pipeline.schema.validation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The errors found when validating an object; valid when there are none.
 */
public class ValidationResult {
  private final Object validated;
  private final List<ValidationError> errors;

  public ValidationResult(Object validated, List<ValidationError> errors) {
    this.validated = validated;
    // Copying before wrapping keeps later changes to the caller's list out of this result, and
    // callers cannot change it through getErrors. A null list throws here.
    this.errors = Collections.unmodifiableList(new ArrayList<>(errors));
  }

  public Object getValidated() {
    return validated;
  }

  public List<ValidationError> getErrors() {
    return errors;
  }

  public boolean isValid() {
    return errors.isEmpty();
  }

  public void throwIfNotValid() throws RESTValidationError {
    if (!isValid()) {
      throw new RESTValidationError(errors);
    }
  }

  @Override
  public String toString() {
    return "ValidationResult{errors=" + errors + "}";
  }
}
