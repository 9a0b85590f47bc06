package com.ixsadex.fusion.schema;

import java.util.Objects;
import java.util.Optional;

/**
 * One problem found in a configuration: the field (dotted path), its value and an error code,
 * optionally with a message or the exception that caused it.
 */
public class ValidationError {

  public final String field;
  public final Object value;
  public final String error;
  public final Optional<Throwable> exception;
  private final String message;

  public ValidationError(String field, Object value, String error) {
    this(field, value, error, (String) null);
  }

  public ValidationError(String field, Object value, String error, String message) {
    this.field = field;
    this.value = value;
    this.error = error;
    this.message = message;
    this.exception = Optional.empty();
  }

  public ValidationError(String field, Object value, String error, Throwable exception) {
    this.field = field;
    this.value = value;
    this.error = error;
    this.message = exception == null ? null : exception.getMessage();
    this.exception = Optional.ofNullable(exception);
  }

  public String getField() {
    return field;
  }

  public Object getValue() {
    return value;
  }

  public String getCode() {
    return error;
  }

  /**
   * The message given or taken from the exception; the error code when there is neither.
   */
  public String getMessage() {
    return message != null ? message : error;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ValidationError)) return false;
    ValidationError that = (ValidationError) o;
    return Objects.equals(field, that.field) && Objects.equals(value, that.value)
        && Objects.equals(error, that.error) && Objects.equals(message, that.message);
  }

  @Override
  public int hashCode() {
    return Objects.hash(field, value, error, message);
  }

  @Override
  public String toString() {
    return "ValidationError{field=" + field + ", value=" + value + ", error=" + error
        + (message != null && !message.equals(error) ? ", message=" + message : "") + "}";
  }
}
