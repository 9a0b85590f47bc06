/*
 * Holds one rule, built from JSON, that pairs a field name with a regular expression. The pattern
 * string is compiled once in the constructor through SchemaValidator.parseRegex, and the getters
 * hand out the compiled Pattern under the same JSON keys.
 */
package com.ixsadex.apollo.pipeline;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * A field name and a regular expression that the whole of a value of the field must match.
 */
public class MatchRule implements Serializable {
  private static final long serialVersionUID = 1L;

  @Annotations.SchemaProperty(title = "Field", required = true)
  private final String field;

  @Annotations.SchemaProperty(title = "Regex Pattern", required = true)
  private final Pattern pattern;

  @JsonCreator
  public MatchRule(@JsonProperty("field") String field, @JsonProperty("pattern") String pattern) throws RESTValidationError {
    this.field = field;
    // Compiled once per rule. The constructor declares RESTValidationError, so a pattern rejected
    // here prevents the rule from being built at all.
    this.pattern = SchemaValidator.parseRegex("pattern", pattern);
  }

  @JsonProperty("field")
  public String getField() {
    return field;
  }

  @JsonProperty("pattern")
  public Pattern getPattern() {
    return pattern;
  }

  @Override
  public String toString() {
    return "MatchRule{field='" + field + "', pattern=" + pattern + "}";
  }
}
