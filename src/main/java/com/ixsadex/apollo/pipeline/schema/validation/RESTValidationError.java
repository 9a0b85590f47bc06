/*
 * Error response that carries a list of validation errors, always with status 400 and the
 * VALIDATION error type. Its message joins the errors as field: error pairs. The list is kept as
 * an unmodifiable copy and written under validationErrors, so Jackson can rebuild the error
 * through create.
 */
package com.ixsadex.apollo.pipeline.schema.validation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.error.ErrorType;
import com.ixsadex.apollo.common.error.RESTError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

/**
 * A 400 response that lists the validation errors of a request.
 */
public class RESTValidationError extends RESTError {
  private static final long serialVersionUID = 1L;

  public static final ErrorType VALIDATION = ErrorType.register("VALIDATION", 1, "Validation failed");

  private final List<ValidationError> validationErrors;

  public RESTValidationError(ValidationError error) {
    this(Collections.singletonList(error));
  }

  public RESTValidationError(List<ValidationError> errors) {
    super(Response.Status.BAD_REQUEST, VALIDATION, describe(errors));
    // Copies the list, so later changes to the caller's list do not show here. A null list has
    // already failed in describe.
    this.validationErrors = Collections.unmodifiableList(new ArrayList<>(errors));
  }

  @JsonCreator
  public static RESTValidationError create(@JsonProperty("validationErrors") List<ValidationError> errors) {
    // A missing validationErrors property becomes an empty list, which gives the message
    // Validation errors: [].
    return new RESTValidationError(errors == null ? Collections.emptyList() : errors);
  }

  @JsonProperty("validationErrors")
  public List<ValidationError> getValidationErrors() {
    return validationErrors;
  }

  private static String describe(List<ValidationError> errors) {
    // Null entries print as null instead of failing. Two errors read as Validation errors: [a: x,
    // b: y].
    return errors.stream()
        .map(e -> e == null ? "null" : e.field + ": " + e.error)
        .collect(Collectors.joining(", ", "Validation errors: [", "]"));
  }
}
