/*
 * Holds the settings of the plain text parser stage as an immutable value. Jackson passes each
 * JSON property to the constructor, which replaces every absent setting with its default, so no
 * getter returns null. The getters write the settings back under the same names. The schema
 * annotations state the same defaults for the configuration form, and they must be kept in step
 * with the constructor by hand.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.annotation.JsonValue;
import com.ixsadex.apollo.pipeline.schema.Annotations.IntegerProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

/**
 * Configuration of the plain text parser: one document per line or for the whole text, header
 * lines to skip, comment lines and length limits.
 */
@JsonTypeName(TextParserStageConfig.TYPE)
@Schema(type = TextParserStageConfig.TYPE, title = "Text", description = "Parses plain text, as one document or one per line")
public class TextParserStageConfig extends ParserStageConfig {
  public static final String TYPE = "text";
  /**
   * 10 * 1024 * 1024 = 10,485,760 characters; the line default below is 1024 * 1024 = 1,048,576.
   */
  public static final int DEFAULT_MAX_LENGTH = 10 * 1024 * 1024;
  public static final int DEFAULT_MAX_LINE_LENGTH = 1024 * 1024;

  @SchemaProperty(title = "Split lines", description = "Emit one document per line", defaultValue = "false")
  private final boolean splitLines;

  /**
   * The minimum of 0 is declared for the schema only; the constructor copies a given number
   * unchanged.
   */
  @SchemaProperty(title = "Skip header lines", description = "The number of lines skipped at the start", defaultValue = "0")
  @IntegerProperty(minimum = 0)
  private final int skipHeaderLines;

  @SchemaProperty(title = "Skip empty lines", defaultValue = "true")
  private final boolean skipEmptyLines;

  @SchemaProperty(title = "Trim whitespace", description = "Remove leading and trailing whitespace of each line", defaultValue = "false")
  private final boolean trimWhitespace;

  @SchemaProperty(title = "Comment prefix", description = "Lines starting with this text are comments", defaultValue = "#")
  private final String comment;

  @SchemaProperty(title = "Comment handling", defaultValue = "ignore")
  private final CommentHandling commentHandling;

  @SchemaProperty(title = "Comment field", description = "The field comments are kept in when handled as a field", defaultValue = "comments")
  private final String commentField;

  @SchemaProperty(title = "Output field", defaultValue = "body_t")
  private final String outputField;

  /**
   * The default is written as "" plus the constant because annotation values must be compile-time
   * constants. It yields the string "10485760" and follows the constant if that changes.
   */
  @SchemaProperty(title = "Maximum length", description = "The largest number of characters of a document", defaultValue = "" + DEFAULT_MAX_LENGTH,
      hints = {"advanced"})
  @IntegerProperty(minimum = 1)
  private final int maxLength;

  @SchemaProperty(title = "Maximum line length", description = "Longer lines are cut", defaultValue = "" + DEFAULT_MAX_LINE_LENGTH,
      hints = {"advanced"})
  @IntegerProperty(minimum = 1)
  private final int maxLineLength;

  /**
   * Every setting is boxed here so that Jackson can pass null for an absent property.
   */
  @JsonCreator
  public TextParserStageConfig(@JsonProperty("id") String id,
                               @JsonProperty("splitLines") Boolean splitLines,
                               @JsonProperty("skipHeaderLines") Integer skipHeaderLines,
                               @JsonProperty("skipEmptyLines") Boolean skipEmptyLines,
                               @JsonProperty("trimWhitespace") Boolean trimWhitespace,
                               @JsonProperty("comment") String comment,
                               @JsonProperty("commentHandling") CommentHandling commentHandling,
                               @JsonProperty("commentField") String commentField,
                               @JsonProperty("outputField") String outputField,
                               @JsonProperty("maxLength") Integer maxLength,
                               @JsonProperty("maxLineLength") Integer maxLineLength,
                               @JsonProperty("errorHandling") ErrorHandling errorHandling) {
    super(id, errorHandling);
    // Unboxes each optional flag: a null splitLines or trimWhitespace means false, while a null
    // skipEmptyLines means true, hence || there instead of &&.
    this.splitLines = splitLines != null && splitLines;
    this.skipHeaderLines = skipHeaderLines == null ? 0 : skipHeaderLines;
    this.skipEmptyLines = skipEmptyLines == null || skipEmptyLines;
    this.trimWhitespace = trimWhitespace != null && trimWhitespace;
    // An empty prefix is treated like a missing one, so the comment prefix is never empty and
    // defaults to "#".
    this.comment = comment == null || comment.isEmpty() ? "#" : comment;
    // Comment lines are dropped unless configured otherwise.
    this.commentHandling = commentHandling == null ? CommentHandling.IGNORE : commentHandling;
    this.commentField = commentField == null ? "comments" : commentField;
    this.outputField = outputField == null ? "body_t" : outputField;
    // Only null selects the default limits; a given limit is kept as is.
    this.maxLength = maxLength == null ? DEFAULT_MAX_LENGTH : maxLength;
    this.maxLineLength = maxLineLength == null ? DEFAULT_MAX_LINE_LENGTH : maxLineLength;
  }

  /**
   * Boolean getters are named get rather than is; the JsonProperty names keep the JSON names as
   * declared.
   */
  @JsonProperty("splitLines")
  public boolean getSplitLines() {
    return splitLines;
  }

  @JsonProperty("skipHeaderLines")
  public int getSkipHeaderLines() {
    return skipHeaderLines;
  }

  @JsonProperty("skipEmptyLines")
  public boolean getSkipEmptyLines() {
    return skipEmptyLines;
  }

  @JsonProperty("trimWhitespace")
  public boolean getTrimWhitespace() {
    return trimWhitespace;
  }

  @JsonProperty("comment")
  public String getComment() {
    return comment;
  }

  @JsonProperty("commentHandling")
  public CommentHandling getCommentHandling() {
    return commentHandling;
  }

  @JsonProperty("commentField")
  public String getCommentField() {
    return commentField;
  }

  @JsonProperty("outputField")
  public String getOutputField() {
    return outputField;
  }

  @JsonProperty("maxLength")
  public int getMaxLength() {
    return maxLength;
  }

  @JsonProperty("maxLineLength")
  public int getMaxLineLength() {
    return maxLineLength;
  }

  /**
   * What to do with comment lines: drop them, keep them in the comment field, or treat them as
   * text.
   */
  public enum CommentHandling {
    IGNORE,
    AS_FIELD,
    AS_TEXT;

    /**
     * JSON and toString use the lower-case name, e.g. AS_FIELD is written as "as_field".
     */
    @JsonValue
    @Override
    public String toString() {
      return super.toString().toLowerCase();
    }

    /**
     * Reads the name in any case, so "as_field" and "AS_FIELD" both give AS_FIELD. An unknown name
     * makes valueOf throw IllegalArgumentException.
     */
    @JsonCreator
    public static CommentHandling create(String value) {
      return CommentHandling.valueOf(value.toUpperCase());
    }
  }
}
