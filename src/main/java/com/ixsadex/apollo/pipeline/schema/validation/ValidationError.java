/*
 * Holds one validation failure as an immutable value. Jackson writes and reads it as field, value
 * and error, leaving out null members. The optional cause travels neither through JSON nor through
 * Java serialization, and it plays no part in equality.
 */
package com.ixsadex.apollo.pipeline.schema.validation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;

/**
 * One failed check: the (dotted) name of the field, the value it had and an error key such as
 * "value.required" or a message. The exception, if any, is only kept in memory.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ValidationError implements Serializable {
  private static final long serialVersionUID = 1L;

  @JsonProperty("field")
  public final String field;
  @JsonProperty("value")
  public final Object value;
  @JsonProperty("error")
  public final String error;
  @JsonIgnore
  public final transient Optional<Throwable> exception;

  /**
   * Jackson builds instances through this three-argument constructor, so an error read from JSON
   * never carries a cause.
   */
  @JsonCreator
  public ValidationError(@JsonProperty("field") String field, @JsonProperty("value") Object value,
                         @JsonProperty("error") String error) {
    this(field, value, error, null);
  }

  public ValidationError(String field, Object value, String error, Throwable exception) {
    this.field = field;
    this.value = value;
    this.error = error;
    // A null cause becomes an empty Optional, so after construction the field itself is never
    // null.
    this.exception = Optional.ofNullable(exception);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ValidationError)) return false;
    ValidationError that = (ValidationError) o;
    // Two errors with the same field, value and error are equal even if their causes differ, and
    // hashCode uses the same three members to match.
    return Objects.equals(field, that.field) && Objects.equals(value, that.value) && Objects.equals(error, that.error);
  }

  @Override
  public int hashCode() {
    return Objects.hash(field, value, error);
  }

  @Override
  public String toString() {
    return "ValidationError{field='" + field + "', value=" + value + ", error='" + error + "'}";
  }
}
