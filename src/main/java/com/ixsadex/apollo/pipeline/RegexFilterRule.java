/*
 * Describes one regex filter rule read from JSON: a field name, a pattern compiled once at
 * construction, and an exclusive flag. The getters write the same three keys back, so the rule
 * serialises under the names it was read from.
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
 * Filters a field by a regular expression. An exclusive rule removes the field when a value
 * matches; a non-exclusive rule removes it when a value does not match.
 */
public class RegexFilterRule implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * The Java field name differs from the external one. The schema name and both JsonProperty
   * annotations keep "field" as the key.
   */
  @Annotations.SchemaProperty(name = "field", title = "Field", required = true)
  private final String sourceField;

  @Annotations.SchemaProperty(title = "Regex Pattern", required = true)
  private final Pattern pattern;

  @Annotations.SchemaProperty(title = "Exclusive", description = "Remove the field when the pattern matches, instead of when it does not.",
      defaultValue = "true")
  private final boolean exclusive;

  @JsonCreator
  public RegexFilterRule(@JsonProperty("field") String sourceField, @JsonProperty("pattern") String pattern,
                         @JsonProperty("exclusive") Boolean exclusive) throws RESTValidationError {
    this.sourceField = sourceField;
    // Compiled once here; if parseRegex throws RESTValidationError, the rule is never built.
    this.pattern = SchemaValidator.parseRegex("pattern", pattern);
    // A missing flag counts as true, matching the schema default. Null and true both give an
    // exclusive rule; only an explicit false gives a non-exclusive one.
    this.exclusive = exclusive == null || exclusive;
  }

  @JsonProperty("field")
  public String getSourceField() {
    return sourceField;
  }

  @JsonProperty("pattern")
  public Pattern getPattern() {
    return pattern;
  }

  @JsonProperty("exclusive")
  public boolean isExclusive() {
    return exclusive;
  }

  @Override
  public String toString() {
    return "RegexFilterRule{field='" + sourceField + "', pattern=" + pattern + ", exclusive=" + exclusive + "}";
  }
}
