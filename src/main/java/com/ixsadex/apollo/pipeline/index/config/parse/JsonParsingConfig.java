/*
 * Holds the settings of a deprecated stage that splits JSON text from one document field into new
 * documents at splitPath. A list of rules maps JSON paths to destination fields. Jackson builds
 * the config through the annotated constructor, which replaces a missing rule list with a single
 * catch-all rule and keeps the other values as given. Each rule can render itself as a field:path
 * string through toSolrJsonMappingString.
 */
package com.ixsadex.apollo.pipeline.index.config.parse;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.Collections;
import java.util.List;

@Deprecated
@Schema(type = "json-parser", title = "JSON Parsing (deprecated)",
    description = "This stage parses JSON content from a document field into new documents",
    category = "Deprecated", categoryPriority = 1)
@JsonTypeName(JsonParsingConfig.TYPE)
public class JsonParsingConfig extends StageConfig implements ParsingConfig {
  private static final long serialVersionUID = 2629238639333262543L;

  /**
   * One extraction rule, made of a JSON path and an optional destination field name; it cannot
   * change once built.
   */
  public static class JsonMappingRule {
    @SchemaProperty(title = "JSON Path to Extract", required = true)
    private final String path;

    @SchemaProperty(title = "Destination Field Name",
        description = "If omitted, will default to the extracted JSON property.")
    private final String field;

    @JsonCreator
    public JsonMappingRule(@JsonProperty("path") final String path, @JsonProperty("field") final String field) {
      this.path = path;
      this.field = field;
    }

    @JsonProperty("path")
    public String getPath() {
      return this.path;
    }

    @JsonProperty("field")
    public String getField() {
      return this.field;
    }

    /**
     * Gives the path alone when no field is set, otherwise the field, a colon and the path; for
     * example, field "title" and path "/doc/title" give "title:/doc/title". An empty field is not
     * null, so it gives ":/doc/title".
     */
    public String toSolrJsonMappingString() {
      if (this.field == null) {
        return this.path;
      }
      return this.field + ":" + this.path;
    }
  }

  public static final String TYPE = "json-parser";
  
  @SchemaProperty(title = "Source Field",
      description = "The document field where the JSON content should be read from.",
      defaultValue = "_raw_content_")
  private final String sourceField;

  @SchemaProperty(title = "Source Field Encoding",
      description = "The content transport encoding of the data stored in the source field (per RFC1341).",
      defaultValue = "binary")
  private final TransportEncoding sourceEncoding;

  @SchemaProperty(title = "Inherit Fields", description = "Should generated documents include the original document's fields.", defaultValue = "false")
  private final Boolean inheritFields;
 
  /**
   * Marked required in the schema, but the constructor keeps whatever it receives, including null.
   */
  @SchemaProperty(title = "JSON Split Point", required = true, defaultValue = "/")
  private final String splitPath;

  @SchemaProperty(title = "JSON Mapping Rules")
  private final List<JsonMappingRule> mappingRules;

  @JsonCreator
  public JsonParsingConfig(@JsonProperty("id") final String id,
      @JsonProperty("sourceField") final String sourceField,
      @JsonProperty("sourceEncoding") final TransportEncoding sourceEncoding,
      @JsonProperty("splitPath") final String splitPath,
      @JsonProperty("mappingRules") final List<JsonMappingRule> mappingRules,
      @JsonProperty("inheritFields") final Boolean inheritFields) {
    super(id);
    this.sourceField = sourceField;
    this.sourceEncoding = sourceEncoding;
    this.splitPath = splitPath;
    if (mappingRules != null) {
      this.mappingRules = Collections.unmodifiableList(mappingRules);
    } else {
      this.mappingRules = Collections.singletonList(new JsonMappingRule("/**", null));
    }
    // There is no default here either, so an omitted inheritFields stays null.
    this.inheritFields = inheritFields;
  }

  @Override
  @JsonProperty("sourceField")
  public String getSourceField() {
    return this.sourceField;
  }

  @Override
  @JsonProperty("sourceEncoding")
  public TransportEncoding getSourceTransportEncoding() {
    return this.sourceEncoding;
  }


  @Override
  @JsonProperty("inheritFields")
  public Boolean isInheritFields() {
    return this.inheritFields;
  }

  @JsonProperty("splitPath")
  public String getSplitPath() {
    return this.splitPath;
  }

  @JsonProperty("mappingRules")
  public List<JsonMappingRule> getMappingRules() {
    return this.mappingRules;
  }
}
