/*
 * Configuration for the index-set-property stage, chosen by Jackson when the type property is
 * index-set-property. It holds the conditions to test (source keys, an equality check, a regular
 * expression) and what to write when they pass or fail: key, value, false value, the what-matched
 * context key, and whether output goes to the document or the context. The creator normalizes only
 * two settings, giving an empty source list for null and "context" for a null output type. Every
 * other value, null included, is stored as given, so schema defaults are not applied here.
 */
package com.ixsadex.apollo.pipeline.index.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

/**
 * categoryPriority 2 equals Category.ADVANCED_PRIORITY.
 */
@JsonTypeName(SetPropertyIndexStageConfig.TYPE)
@Annotations.Schema(type = SetPropertyIndexStageConfig.TYPE, title = "Set Property", description = "A stage can conditionally set a value on a document or into the Pipeline Context for downstream consumption " +
                                                                                                   "by having any one of the simple conditions return true. If you wish to have a more complex condition than the ones " +
                                                                                                   "provided here, than use the Javascript Conditional option available on the stage.",
                    category = StageConfig.Category.ADVANCED, categoryPriority = 2)
public class SetPropertyIndexStageConfig extends StageConfig {

  private static final long serialVersionUID = 7782561013241711632L;
  public static final String TYPE = "index-set-property";

  /**
   * These are the only two values listed as allowed for outputType. The constructor does not
   * enforce that list, so any other non-null string is kept unchanged.
   */
  public static final String DOCUMENT_OUTPUT_TYPE = "document";
  public static final String CONTEXT_OUTPUT_TYPE = "context";

  @Annotations.SchemaProperty(title = "Source", description = "The source fields and context keys to check conditions against.  If only the source fields are set " +
                                                  "and nothing else, then only set the property if all fields are present and non-null on the document.  " +
                                                  "May be a String Template.")
  protected final List<String> source;
  @Annotations.SchemaProperty(title = "If Value Equals", description = "Check whether a value equals another value.  Valid entries for this are: another field/context key, the word 'null' or 'not null' (without the quotes) or a literal string (e.g. \"match\") in quotes (single or double).  The value may be a String Template.")
  protected final String ifEquals;
  @Annotations.SchemaProperty(title = "Regular Expression Match", description = "Apply the regular expression to the source fields and or context keys.  If any of them match, than set the property.  " +
                                                                    "The implementation returns true if the regular expression matches anywhere in the string.")
  protected final String regularExpression;
  @Annotations.SchemaProperty(title = "Output Key", defaultValue = "setPropertyKey",
                  description = "The name of the key to insert into the output location (document or context). May be a String Template. See https://github.com/antlr/stringtemplate4/blob/master/doc/index.md")
  protected final String outputKey;
  @Annotations.SchemaProperty(title = "Output Value", defaultValue = "true",
                  description = "The value to set.  May be a String Template. See https://github.com/antlr/stringtemplate4/blob/master/doc/index.md")
  protected final String outputValue;
  @Annotations.SchemaProperty(title = "False Output Value",
                  description = "The value to set when nothing matches.  If null/empty, then nothing will be output (same behavior as in Fusion 2.2).  May be a String Template. See https://github.com/antlr/stringtemplate4/blob/master/doc/index.md")
  protected final String falseOutputValue;
  /**
   * The JSON and schema name is whatMatched, while the field is whatMatchedKey. The creator
   * parameter and the getter both use whatMatched, so that is the key to write.
   */
  @Annotations.SchemaProperty(name = "whatMatched", title = "What Matched Key", defaultValue = "whatMatched",
                  description = "The name of the context key to use to store a space separated list of what conditionals matched.")
  protected final String whatMatchedKey;
  @Annotations.SchemaProperty(title = "Output Type", description = "Select whether the flag should be set on the document or in the Pipeline Context.", required = true,
          defaultValue = CONTEXT_OUTPUT_TYPE)
  @Annotations.StringProperty(allowedValues = {DOCUMENT_OUTPUT_TYPE, CONTEXT_OUTPUT_TYPE})
  private final String outputType;

  /**
   * Parameters bind by JSON name, not by position, so their order, which differs from the field
   * order, has no effect on parsing. The id goes to StageConfig, which generates one when it is
   * null.
   */
  @JsonCreator
  public SetPropertyIndexStageConfig(@JsonProperty("id") String id,
      @JsonProperty("source") List<String> source,
      @JsonProperty("ifEquals") String ifEquals,
      @JsonProperty("regularExpression") String regularExpression,
      @JsonProperty("outputType") String outputType,
      @JsonProperty("outputKey") String outputKey,
      @JsonProperty("outputValue") String outputValue,
      @JsonProperty("whatMatched") String whatMatchedKey,
      @JsonProperty("falseOutputValue") String falseOutputValue) {
    super(id);
    if (source != null) {
      // This is a read-only view over the caller's list, not a copy. Later changes to the passed
      // list show through, while callers of getSource get an UnsupportedOperationException on any
      // write.
      this.source = Collections.unmodifiableList(source);
    } else {
      // An absent source becomes an empty list, so getSource never returns null.
      this.source = Collections.emptyList();
    }
    this.ifEquals = ifEquals;
    this.regularExpression = regularExpression;
    // outputKey and outputValue stay null when absent; their schema defaults of setPropertyKey and
    // true are not filled in here.
    this.outputKey = outputKey;
    this.outputValue = outputValue;
    this.whatMatchedKey = whatMatchedKey;
    // Example: no outputType in the JSON gives "context", while "document" or any other string is
    // kept as written.
    this.outputType = outputType == null ? CONTEXT_OUTPUT_TYPE : outputType;
    // A null or empty falseOutputValue is stored as is; the schema describes that case as writing
    // nothing when no condition matches.
    this.falseOutputValue = falseOutputValue;
  }

  @JsonProperty("whatMatched")
  public String getWhatMatchedKey() {
    return whatMatchedKey;
  }

  @JsonProperty("source")
  public List<String> getSource() {
    return this.source;
  }

  @JsonProperty("ifEquals")
  public String getIfEquals() {
    return ifEquals;
  }

  @JsonProperty("regularExpression")
  public String getRegularExpression() {
    return regularExpression;
  }

  @JsonProperty("outputKey")
  public String getOutputKey() {
    return outputKey;
  }

  @JsonProperty("outputValue")
  public String getOutputValue() {
    return outputValue;
  }

  @JsonProperty("falseOutputValue")
  public String getFalseOutputValue() {
    return falseOutputValue;
  }

  @JsonProperty("outputType")
  public String getOutputType() {
    return outputType;
  }
}
