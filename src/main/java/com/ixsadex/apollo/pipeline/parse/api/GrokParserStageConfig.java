/*
 * Holds the settings of the Grok parser stage as an immutable value. Jackson builds it from JSON
 * and writes it back under the same property names, and the id and error handling go to the parser
 * stage base class.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

/**
 * Configuration of the Grok parser: the pattern each line is matched with, and optional extra
 * pattern definitions.
 */
@JsonTypeName(GrokParserStageConfig.TYPE)
@Schema(type = GrokParserStageConfig.TYPE, title = "Log (Grok)", description = "Parses log lines with a Grok pattern")
public class GrokParserStageConfig extends ParserStageConfig {
  /**
   * Serves as both the Jackson subtype name and the schema type, so the two stay in step.
   */
  public static final String TYPE = "grok";

  @SchemaProperty(title = "Grok pattern", description = "The pattern each line is matched with, e.g. %{COMBINEDAPACHELOG}",
      required = true)
  private final String grokPattern;

  @SchemaProperty(title = "Grok pattern definitions",
      description = "Additional pattern definitions, one 'NAME regex' per line", hints = {"lengthy"})
  private final String grokDefinition;

  /**
   * Jackson calls this constructor with each JSON property by name; an absent property arrives as
   * null.
   */
  @JsonCreator
  public GrokParserStageConfig(@JsonProperty("id") String id,
                               @JsonProperty("grokPattern") String grokPattern,
                               @JsonProperty("grokDefinition") String grokDefinition,
                               @JsonProperty("errorHandling") ErrorHandling errorHandling) {
    super(id, errorHandling);
    // Both strings are kept as given, with no defaults. The pattern is required only by the
    // schema, so a config without it still constructs with a null field.
    this.grokPattern = grokPattern;
    this.grokDefinition = grokDefinition;
  }

  @JsonProperty("grokPattern")
  public String getGrokPattern() {
    return grokPattern;
  }

  @JsonProperty("grokDefinition")
  public String getGrokDefinition() {
    return grokDefinition;
  }
}
