/*
 * Stage config for named entity extraction with OpenNLP models, registered under the type name
 * "nlp-extractor". Each OpenNlpExtractorRule adds to the base rule a sentence model location, a
 * tokenizer model location and a list of EntityType entries, each pairing an entity name with a
 * model definition. The rule turns that list into a name-to-definition map at construction and
 * keeps the map out of JSON.
 */
package com.ixsadex.apollo.pipeline.index.config.extract;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.schema.Annotations.ArrayProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonTypeName(value = OpenNlpExtractorConfig.TYPE)
@Schema(type = OpenNlpExtractorConfig.TYPE,
  title = "OpenNLP NER Extraction",
  description = "This stage allows you to extract named entities using natural language processing models",
  category = "Natural Language Processing",
  categoryPriority = 5)
public class OpenNlpExtractorConfig extends ExtractionStageConfig<OpenNlpExtractorConfig.OpenNlpExtractorRule> {

  private static final long serialVersionUID = 2767612257615080456L;

  public static final String TYPE = "nlp-extractor";

  @SchemaProperty(title = "Extractor Rules", required = true)
  @ArrayProperty(minItems = 1)
  private final List<OpenNlpExtractorRule> rules;

  /**
   * A null rules list becomes an empty list. A non-null one is wrapped in an unmodifiable view of
   * the caller's list, not a copy, so getRules never returns null.
   */
  @JsonCreator
  public OpenNlpExtractorConfig(@JsonProperty("id") String id, @JsonProperty("rules") List<OpenNlpExtractorRule> rules) {
    super(id);
    if(rules != null) {
      this.rules = Collections.unmodifiableList(rules);
    } else {
      this.rules = Collections.emptyList();
    }
  }

  @Override
  @JsonProperty("rules")
  public List<OpenNlpExtractorRule> getRules() {
    return rules;
  }

  public static class OpenNlpExtractorRule extends ExtractionRule {

    /**
     * These three names are shared by the schema annotations, the creator parameters and the
     * getters, so the JSON keys stay the same on read and on write.
     */
    private static final String SENTENCE_MODEL = "sentenceModelLocation";
    private static final String TOKENIZER_MODEL = "tokenizerModelLocation";
    private static final String ENTITY_TYPES = "entityTypes";

    @SchemaProperty(title = "Sentence Model", required = true, name = SENTENCE_MODEL)
    @StringProperty(blobType = BlobResourceType.OPEN_NLP_MODEL, reference = FusionResourceType.BLOB)
    private final String sentenceModelLocation;

    @SchemaProperty(title = "Tokenizer Model", required = true, name = TOKENIZER_MODEL)
    @StringProperty(blobType = BlobResourceType.OPEN_NLP_MODEL, reference = FusionResourceType.BLOB)
    private final String tokenizerModelLocation;

    @SchemaProperty(title = "Entity Types")
    private final List<EntityType> entityTypes;

    /**
     * Maps entity name to definition; built once by the constructor from entityTypes and ignored
     * by JSON.
     */
    @JsonIgnore
    public final Map<String, String> entityTypeMap;

    @JsonCreator
    public OpenNlpExtractorRule(
      @JsonProperty("source") List<String> source,
      @JsonProperty("target") String target,
      @JsonProperty("writeMode") ExtractionRule.WriteMode writeMode,
      @JsonProperty(SENTENCE_MODEL) String sentenceModelLocation,
      @JsonProperty(TOKENIZER_MODEL) String tokenizerModelLocation,
      @JsonProperty(ENTITY_TYPES) List<EntityType> entityTypes) throws RESTValidationError {
      // super compiles the source patterns first, so an invalid source regex throws before any
      // model field is stored. Both model locations are kept as given, null included.
      super(source, target, writeMode);
      this.sentenceModelLocation = sentenceModelLocation;
      this.tokenizerModelLocation = tokenizerModelLocation;
      if(entityTypes != null) {
        this.entityTypes = Collections.unmodifiableList(entityTypes);
      } else {
        this.entityTypes = Collections.emptyList();
      }
      // Runs after the null check, so mapify always receives a list.
      this.entityTypeMap = mapify(this.entityTypes);
    }

    /**
     * Keeps one entry per distinct name. With a repeated name the later entry wins because
     * HashMap.put replaces the value, so [("person","a.bin"), ("person","b.bin")] yields person ->
     * "b.bin". An empty list gives an empty map.
     */
    private Map<String, String> mapify(List<EntityType> entityTypes) {
      Map<String, String> map = new HashMap<>(entityTypes.size());
      for(EntityType entityType : entityTypes) {
        map.put(entityType.name, entityType.definition);
      }
      return map;
    }

    @JsonProperty(SENTENCE_MODEL)
    public String getSentenceModelLocation() {
      return sentenceModelLocation;
    }

    @JsonProperty(TOKENIZER_MODEL)
    public String getTokenizerModelLocation() {
      return tokenizerModelLocation;
    }

    @JsonProperty(ENTITY_TYPES)
    public List<EntityType> getEntityTypes() {
      return entityTypes;
    }
  }

  /**
   * Pair of an entity name and its model definition, read by OpenNlpExtractorRule; both values are
   * stored as given.
   */
  public static class EntityType {

    @SchemaProperty(title = "Entity Name", required = true)
    private final String name;

    @SchemaProperty(title = "Entity Definition", required = true)
    @StringProperty(blobType = BlobResourceType.OPEN_NLP_MODEL, reference = FusionResourceType.BLOB)
    private final String definition;

    @JsonCreator
    public EntityType(@JsonProperty("name") String name, @JsonProperty("definition") String definition) {
      this.name = name;
      this.definition = definition;
    }

    @JsonProperty("name")
    public String getName() {
      return name;
    }

    @JsonProperty("definition")
    public String getDefinition() {
      return definition;
    }
  }
}
