/*
 * Carries the settings for an indexing stage that detects the language of named fields or context
 * keys and writes the result either into the pipeline context under one key or onto the document
 * as new fields. Jackson fills it through the constructor and reads it back through the getters,
 * and the two output-type constants are the only values the schema allows for the output type.
 */
package com.ixsadex.apollo.pipeline.index.config.nlp;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

@Annotations.Schema(type = LanguageDetectionStageConfig.TYPE,
                    title = "Detect Language",
                    description = "Detect the language of the input source fields using " +
                                  "https://github.com/optimaize/language-detector. " +
                                  "If the output is stored to the document, there will be a new field created for each source field with the language",
                    category = "Document Filtering and Enrichment",
                    categoryPriority = 7)
@JsonTypeName(LanguageDetectionStageConfig.TYPE)
public class LanguageDetectionStageConfig extends StageConfig {
  /**
   * Fixes the serialized form version of this config, so it must change when the serialized fields
   * change incompatibly.
   */
  private static final long serialVersionUID = -8525698603502081816L;

  public static final String TYPE = "lang-detect";

  /**
   * Allowed values for outputType, referenced by the schema annotation below; the constructor does
   * not check that the given value is one of them.
   */
  public static final String CONTEXT_OUTPUT_TYPE = "context";
  public static final String DOCUMENT_OUTPUT_TYPE = "document";

  @Annotations.SchemaProperty(title = "Source", description = "The fields/context keys to detect on.  May be a String Template. See https://github.com/antlr/stringtemplate4/blob/master/doc/index.md", required = true)
  @Annotations.ArrayProperty(minItems = 1)
  public final List<String> source;

  @Annotations.SchemaProperty(title = "Output Key", defaultValue = "languages", description = "The name of the key to insert into the context if the output type is 'context'.  The value is a map of source name to language.  May be a String Template. See https://github.com/antlr/stringtemplate4/blob/master/doc/index.md")
  protected final String outputKey;

  @Annotations.SchemaProperty(title = "Document Postfix", defaultValue = "_lang", description = "The postfix to add to the source name when storing the results on the document (via the output type).")
  protected final String documentPostfix;

  @Annotations.SchemaProperty(title = "Output Type", description = "Select whether the flag should be set on the document or in the Pipeline Context.")
  @Annotations.StringProperty(allowedValues = {DOCUMENT_OUTPUT_TYPE, CONTEXT_OUTPUT_TYPE})
  private final String outputType;

  public LanguageDetectionStageConfig(
      @JsonProperty("id") String id,
      @JsonProperty("source") List<String> source,
      @JsonProperty("outputType") String outputType,
      @JsonProperty("outputKey") String outputKey,
      @JsonProperty("documentPostfix") String documentPostfix)
  {
    super(id);

    // These three strings are stored as given, so an omitted outputKey or documentPostfix is null
    // here even though the schema shows a default for each.
    this.outputType = outputType;
    this.outputKey = outputKey;
    this.documentPostfix = documentPostfix;

    // A null list becomes an empty immutable list; otherwise the caller's list is wrapped in a
    // read-only view, so later changes made to that list show through, but nothing can modify it
    // through this object.
    if (source != null) {
      this.source = Collections.unmodifiableList(source);
    } else {
      this.source = Collections.emptyList();
    }
  }

  @JsonProperty("documentPostfix")
  public String getDocumentPostfix() {
    return documentPostfix;
  }

  @JsonProperty("outputType")
  public String getOutputType() {
    return outputType;
  }

  @JsonProperty("source")
  public List<String> getSource() {
    return source;
  }

  @JsonProperty("outputKey")
  public String getOutputKey() {
    return outputKey;
  }
}
