/*
 * Regex rule for extraction that adds a capture group index and an optional annotation name to the
 * pattern, no-match and write settings of RegexRule.
 */
package com.ixsadex.apollo.pipeline.index.config.extract;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.IntegerProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;

import java.util.List;

public class RegexExtractionRule extends RegexRule {
  /**
   * The schema allows values from 0 and lists 0 as the default, but the constructor stores the
   * value as given, null included.
   */
  @SchemaProperty(title = "Regex Capture Group", hints = {"advanced"}, defaultValue = "0")
  @IntegerProperty(minimum = 0)
  private final Integer group;

  @SchemaProperty(title = "Annotation Name", hints = {"advanced"},
      description = "the name of the annotation to be added to the source field to mark the boundaries of the match")
  private final String annotateAs;

  @JsonCreator
  public RegexExtractionRule(
    @JsonProperty("source") List<String> source,
    @JsonProperty("target") String target,
    @JsonProperty("writeMode") ExtractionRule.WriteMode writeMode,
    @JsonProperty("pattern") String pattern,
    @JsonProperty("returnIfNoMatch") RegexRule.ReturnIfNoMatch returnIfNoMatch,
    @JsonProperty("noMatchValue") String noMatchValue,
    @JsonProperty("annotateAs") String annotateAs,
    @JsonProperty("group") Integer group) throws RESTValidationError {
    // super compiles the source patterns and then the regex pattern, so a bad regex throws before
    // group or annotateAs are set.
    super(source, target, writeMode, pattern, returnIfNoMatch, noMatchValue);
    this.group = group;
    this.annotateAs = annotateAs;
  }

  @JsonProperty("group")
  public Integer getGroup() {
    return group;
  }

  @JsonProperty("annotateAs")
  public String getAnnotateAs() {
    return annotateAs;
  }
}
