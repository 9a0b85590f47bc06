/*
 * Holds one query parameter change as an immutable value that Jackson reads and writes through the
 * key, value and policy properties. The constructor turns a missing policy into REPLACE, and the
 * policy enum reads its JSON text ignoring case and writes it in lower case.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.io.Serializable;
import java.util.Objects;

/**
 * A query parameter, its value and how the value is applied to the request's parameters.
 */
public class ParamAndValue implements Serializable {
  private static final long serialVersionUID = 1L;

  @Annotations.SchemaProperty(title = "Parameter Name", required = true)
  private final String key;

  @Annotations.SchemaProperty(title = "Parameter Value")
  private final String value;

  @Annotations.SchemaProperty(title = "Update Policy", defaultValue = "replace")
  private final ParamUpdatePolicy policy;

  @JsonCreator
  public ParamAndValue(@JsonProperty("key") String key, @JsonProperty("value") String value,
                       @JsonProperty("policy") ParamUpdatePolicy policy) {
    this.key = key;
    this.value = value;
    // Because a null policy becomes REPLACE, getPolicy never returns null, and equals can compare
    // policies by identity.
    this.policy = policy == null ? ParamUpdatePolicy.REPLACE : policy;
  }

  @JsonProperty("key")
  public String getKey() {
    return key;
  }

  @JsonProperty("value")
  public String getValue() {
    return value;
  }

  @JsonProperty("policy")
  public ParamUpdatePolicy getPolicy() {
    return policy;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ParamAndValue)) return false;
    ParamAndValue that = (ParamAndValue) o;
    return Objects.equals(key, that.key) && Objects.equals(value, that.value) && policy == that.policy;
  }

  @Override
  public int hashCode() {
    return Objects.hash(key, value, policy);
  }

  @Override
  public String toString() {
    return key + "=" + value + " (" + policy + ")";
  }

  /**
   * REPLACE sets the value as the only one, APPEND adds it, DEFAULT sets it only when the
   * parameter is absent, REMOVE drops the parameter.
   */
  public enum ParamUpdatePolicy {
    REPLACE,
    APPEND,
    DEFAULT,
    REMOVE;

    @JsonValue
    @Override
    public String toString() {
      // The enum name in lower case, so REPLACE is written to JSON as replace and forValue reads
      // it back.
      return super.toString().toLowerCase();
    }

    /** Ignores case; null gives REPLACE. */
    @JsonCreator
    public static ParamUpdatePolicy forValue(String value) {
      // An empty string also gives REPLACE, the same as null.
      if (value == null || value.isEmpty()) {
        return REPLACE;
      }
      // The value is trimmed and upper-cased, so " Append " gives APPEND. A name outside the four
      // constants makes valueOf throw IllegalArgumentException.
      return ParamUpdatePolicy.valueOf(value.trim().toUpperCase());
    }
  }
}
