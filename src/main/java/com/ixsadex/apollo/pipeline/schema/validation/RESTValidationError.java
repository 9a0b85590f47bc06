package com.ixsadex.apollo.pipeline.schema.validation;

import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.Response;

/**
 * A 400 RESTError that carries the validation errors of a request body.
 */
public class RESTValidationError extends RESTError {
  private static final long serialVersionUID = 1L;

  private final List<Object> validationErrors = new ArrayList<>();

  public RESTValidationError(List<?> validationErrors) {
    super(Response.Status.BAD_REQUEST, Errors.General, "Validation failed: " + validationErrors);
    if (validationErrors != null) {
      this.validationErrors.addAll(validationErrors);
    }
  }

  public List<Object> getValidationErrors() {
    return validationErrors;
  }
}
