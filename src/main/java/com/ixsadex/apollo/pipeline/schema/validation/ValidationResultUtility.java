package com.ixsadex.apollo.pipeline.schema.validation;

import java.util.ArrayList;
import java.util.List;

/**
 * Combines validation results.
 */
public class ValidationResultUtility {

  /**
   * One result with the errors of both, for the object the first one validated.
   */
  public static ValidationResult merge(ValidationResult first, ValidationResult second) {
    List<ValidationError> errors = new ArrayList<>(first.getErrors());
    errors.addAll(second.getErrors());
    return new ValidationResult(first.getValidated(), errors);
  }
}
