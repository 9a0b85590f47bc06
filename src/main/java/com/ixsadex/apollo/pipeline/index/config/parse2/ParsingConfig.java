/*
 * Holds the settings of a "field-parser" stage, which parses the content of a document field with
 * a named parser. Jackson reads and writes these settings as JSON. The @JsonCreator constructor
 * takes each property by name and stores it unchanged, and the annotated getters write the same
 * names back out, so a config round-trips through JSON. The schema annotations on the fields give
 * titles and default values for the stage editor. The constructor applies none of those defaults,
 * so any property missing from the JSON is stored as null.
 */
package com.ixsadex.apollo.pipeline.index.config.parse2;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

@Annotations.Schema(
    type = ParsingConfig.TYPE,
    title = "Field Parser",
    description = "Parse the contents of a field using a pre-defined parser",
    category = "Document Transformation",
    categoryPriority = 8
)
@JsonTypeName(ParsingConfig.TYPE)
public class ParsingConfig extends StageConfig implements com.ixsadex.apollo.pipeline.index.config.parse.ParsingConfig {
  public static final String TYPE = "field-parser";

  @Annotations.SchemaProperty(title = "Parser ID", description = "The ID of the parser to use, as defined by the Parsers API", defaultValue = "_system", required = true)
  @Annotations.StringProperty(reference = FusionResourceType.PARSER)
  private final String parserId;

  @Annotations.SchemaProperty(title = "Source Field", description = "The document field where the content should be read from.", defaultValue = "_raw_content_")
  private final String sourceField;

  @Annotations.SchemaProperty(title = "Source Field Encoding", description = "The content transport encoding of the data stored in the source field (per RFC1341).",
      defaultValue = "binary")
  private final TransportEncoding sourceEncoding;

  @Annotations.SchemaProperty(title = "Source Content Type", description = "The Content-Type of the data stored in the source field.")
  private final String sourceContentType;

  @Annotations.SchemaProperty(title = "Inherit Fields", description = "Should generated documents include the original document's fields.", defaultValue = "true")
  private final Boolean inheritFields;

  @Annotations.SchemaProperty(title = "Include Metadata", description = "Include parser metadata as document fields.", defaultValue = "true")
  private final Boolean includeMetadata;

  /**
   * Parameter names must match the JSON names the getters write. Each Boolean stays null when
   * omitted, rather than taking the "true" default that its schema annotation declares.
   */
  @JsonCreator
  public ParsingConfig(@JsonProperty("id") String id,
                       @JsonProperty("sourceField") String sourceField,
                       @JsonProperty("sourceEncoding") TransportEncoding sourceEncoding,
                       @JsonProperty("sourceContentType") String sourceContentType,
                       @JsonProperty("inheritFields") Boolean inheritFields,
                       @JsonProperty("parserId") String parserId,
                       @JsonProperty("includeMetadata") Boolean includeMetadata) {
    // The id goes to the superclass and is not kept in a field here.
    super(id);
    this.sourceField = sourceField;
    this.sourceEncoding = sourceEncoding;
    this.sourceContentType = sourceContentType;
    this.inheritFields = inheritFields;
    this.parserId = parserId;
    this.includeMetadata = includeMetadata;
  }

  @JsonProperty
  @Override
  public String getSourceField() {
    return sourceField;
  }
  /**
   * The explicit name makes this getter write the key "sourceEncoding", the same key the
   * constructor reads. The method name alone would suggest a different key.
   */
  @JsonProperty("sourceEncoding")
  @Override
  public TransportEncoding getSourceTransportEncoding() {
    return sourceEncoding;
  }
  @JsonProperty
  public String getSourceContentType() {
    return sourceContentType;
  }
  @JsonProperty
  @Override
  public Boolean isInheritFields() {
    return inheritFields;
  }
  @JsonProperty
  public String getParserId() {
    return parserId;
  }

  @JsonProperty
  public Boolean isIncludeMetadata() {
    return includeMetadata;
  }
}
