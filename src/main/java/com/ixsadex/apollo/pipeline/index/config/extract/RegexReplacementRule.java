/*
 * Regex rule for replacement that adds replacement text and a choice of replacing the first match
 * or every match to RegexRule. The class-level overrides change schema defaults of inherited
 * fields without touching their Java values.
 */
package com.ixsadex.apollo.pipeline.index.config.extract;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverride;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverrides;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;

import java.util.List;
import java.util.Locale;

/**
 * For this rule type the schema defaults writeMode to overwrite and returnIfNoMatch to
 * input_string, and it makes target optional and advanced. The constructor still stores whatever
 * JSON supplies, null included.
 */
@SchemaPropertyOverrides(values = {
  @SchemaPropertyOverride(field = "writeMode", defaultValue = "overwrite"),
  @SchemaPropertyOverride(field = "target", required = false, hints = "advanced"),
  @SchemaPropertyOverride(field = "returnIfNoMatch", defaultValue = "input_string")
})
public class RegexReplacementRule extends RegexRule {

  // minLength 0 lets an empty replacement through; the empty string is also the schema default.
  @SchemaProperty(title = "Regex Replacement", required = true, defaultValue = "")
  @StringProperty(minLength = 0)
  private final String replacement;

  @SchemaProperty(title = "Replace Which", description = "Replace first or all matches", defaultValue = "all", hints = {"advanced"})
  private final ReplaceWhich replaceWhich;

  @JsonCreator
  public RegexReplacementRule(
    @JsonProperty("source") List<String> source,
    @JsonProperty("target") String target,
    @JsonProperty("writeMode") ExtractionRule.WriteMode writeMode,
    @JsonProperty("pattern") String pattern,
    @JsonProperty("returnIfNoMatch") RegexRule.ReturnIfNoMatch returnIfNoMatch,
    @JsonProperty("noMatchValue") String noMatchValue,
    @JsonProperty("replacement") String replacement,
    @JsonProperty("replaceWhich") ReplaceWhich replaceWhich) throws RESTValidationError {
    super(source, target, writeMode, pattern, returnIfNoMatch, noMatchValue);
    this.replacement = replacement;
    this.replaceWhich = replaceWhich;
  }

  @JsonProperty("replacement")
  public String getReplacement() {
    return replacement;
  }

  @JsonProperty("replaceWhich")
  public ReplaceWhich getReplaceWhich() {
    return replaceWhich;
  }

  // Read in any case by create, so "First" gives FIRST, and written back in lower case by
  // toString. A name other than all or first makes valueOf throw IllegalArgumentException.
  public static enum ReplaceWhich {
    ALL, FIRST;

    @JsonCreator
    public static ReplaceWhich create(String value) {
      return ReplaceWhich.valueOf(value.toUpperCase(Locale.ROOT));
    }

    @Override
    @JsonValue
    public String toString() {
      return super.toString().toLowerCase(Locale.ROOT);
    }
  }
}
