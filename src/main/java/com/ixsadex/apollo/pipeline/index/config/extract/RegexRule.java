/*
 * Regex rule that adds one compiled pattern to the base rule, along with a setting for what to
 * produce when the pattern does not match and a literal for that case. It is the shared parent of
 * the extraction and replacement rules.
 */
package com.ixsadex.apollo.pipeline.index.config.extract;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class RegexRule extends ExtractionRule {
  @SchemaProperty(title = "Regex Pattern", required = true)
  private final Pattern pattern;

  @SchemaProperty(title = "Return if no Match", defaultValue = "null", hints = {"advanced"})
  private final ReturnIfNoMatch returnIfNoMatch;

  @SchemaProperty(title = "No Match Literal Value", hints = {"advanced"})
  private final String noMatchValue;

  public RegexRule(List<String> source, String target, ExtractionRule.WriteMode operation, String pattern, ReturnIfNoMatch returnIfNoMatch, String noMatchValue) throws RESTValidationError {
    super(source, target, operation);
    // Compiled after super, so the source patterns are checked first. The field name "pattern"
    // goes to the validator just as the base class passes "source".
    this.pattern = SchemaValidator.parseRegex("pattern", pattern);
    this.returnIfNoMatch = returnIfNoMatch;
    this.noMatchValue = noMatchValue;
  }

  @JsonProperty("pattern")
  public Pattern getPattern() {
    return pattern;
  }

  @JsonProperty("returnIfNoMatch")
  public ReturnIfNoMatch getReturnIfNoMatch() {
    return returnIfNoMatch;
  }

  /**
   * The getter name differs, but the JSON key stays noMatchValue to match the creator parameter in
   * the subclasses.
   */
  @JsonProperty("noMatchValue")
  public String getNoMatchLiteral() {
    return noMatchValue;
  }

  /**
   * JSON uses lower-case names such as "input_string" for INPUT_STRING, matching the schema
   * defaults "null" and "input_string"; other names make valueOf throw.
   */
  public static enum ReturnIfNoMatch {
    NULL, INPUT_STRING, VALUE;

    @JsonCreator
    public static ReturnIfNoMatch create(String value) {
      return ReturnIfNoMatch.valueOf(value.toUpperCase(Locale.ROOT));
    }

    @Override
    @JsonValue
    public String toString() {
      return super.toString().toLowerCase(Locale.ROOT);
    }
  }
}
