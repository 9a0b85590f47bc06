/*
 * Base for every pipeline stage configuration that Jackson reads and writes. The "type" property
 * selects the concrete subclass, and the constructor fills it from that subclass's registered
 * name. Each instance holds an id, optional skip, label and condition settings, and a map that
 * catches undeclared JSON properties and writes them back out, so they survive a round trip. newId
 * copies a config under another id through a JSON tree, and equality looks only at id and type.
 */
package com.ixsadex.apollo.pipeline;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.annotations.VisibleForTesting;
import com.ixsadex.apollo.common.JsonConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Fields are never auto-detected, so only the annotated public getters and setters bind
 * properties, and setters bind at any visibility. This is what lets the protected setters below
 * take part in deserialization.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
                getterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY,
                setterVisibility = JsonAutoDetect.Visibility.ANY,
                creatorVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY
)
public abstract class StageConfig implements JsonConfig, Serializable {

  private static final long serialVersionUID = 477446334154299231L;
  private final String type;
  private final String id;
  @Annotations.SchemaProperty(title = "Skip This Stage", description = "Set to true to skip this stage.", hints = "advanced", defaultValue = "false")
  private boolean skip;
  @Annotations.SchemaProperty(title = "Label", description = "A unique label for this stage.", hints = "advanced")
  @Annotations.StringProperty(maxLength = 255)
  private String label;
  @Annotations.SchemaProperty(title = "Condition", description = "Define a conditional script that must result in true or false. This can be used to determine " +
          "if the stage should process or not.", hints = {"code", "code/javascript", "advanced"})
  private String condition;

  /**
   * Category names used by the schema annotations on stage classes, with a numeric priority for
   * each. The priorities sit in two groups and reuse numbers across them: SET_UP and
   * DOC_FILTERING_AND_ENRICHMENT are both 7.
   */
  public static class Category {
    public static final String SET_UP = "Set Up";
    public static final String RELEVANCY = "Results Relevancy";
    public static final String FETCH_DATA = "Fetch Data";
    public static final String DOC_TRANSFORMATION = "Document Transformation";
    public static final String DOC_FILTERING_AND_ENRICHMENT = "Document Filtering and Enrichment";
    public static final String FIELD_TRANSFORMATION = "Field Transformation";
    public static final String NLP = "Natural Language Processing";
    public static final String INDEXING = "Indexing";
    public static final String TROUBLESHOOTING = "Troubleshooting";
    public static final String ADVANCED = "Advanced";
    public static final String OTHER = "Other";
    public static final String DEPRECATED = "Deprecated";
    public static final String RESPONSES = "Responses";
    
    public static final int SET_UP_PRIORITY = 7;
    public static final int RELEVANCY_PRIORITY = 6;
    public static final int FETCH_DATA_PRIORITY = 5;
    public static final int RESPONSES_PRIORITY = 4;

    public static final int DOC_TRANSFORMATION_PRIORITY = 8;
    public static final int DOC_FILTERING_AND_ENRICHMENT_PRIORITY = 7;
    public static final int FIELD_TRANSFORMATION_PRIORITY = 6;
    public static final int NLP_PRIORITY = 5;
    public static final int INDEXING_PRIORITY = 4;
    public static final int TROUBLESHOOTING_PRIORITY = 3;
    public static final int ADVANCED_PRIORITY = 2;
    public static final int OTHER_PRIORITY = 1;
    
  }

  // not the id for the stage, but rather a bucket for any left over "fields" that were in the JSON "object" that aren't
  // defined in this class
  private final Map<String, Object> additionalProperties = new HashMap<>();

  /**
   * Every subclass constructor ends up here, since this is the only constructor. getClass()
   * already returns the concrete subclass, so type reflects it. A null id becomes a new random
   * UUID, so parsing the same id-less JSON twice gives two configs that are not equal.
   */
  protected StageConfig(String id) {
    this.type = JsonConfig.getType(getClass()).intern();
    if (id == null) {
      this.id = UUID.randomUUID().toString();
    } else {
      this.id = id;
    }
  }

  @JsonProperty("type")
  @Override
  public String getType() {
    return this.type;
  }

  @JsonProperty("id")
  @Override
  public String getId() {
    return id;
  }

  @JsonProperty("skip")
  public boolean isSkip() {
    return skip;
  }

  @JsonProperty("condition")
  public String getCondition() {
    return condition;
  }

  @JsonProperty("label")
  public String getLabel() {
    return label;
  }

  /**
   * Returns the live map. Jackson writes each entry as a top-level property next to the declared
   * ones, which is how properties caught by setAdditionalProperty are written back out.
   */
  @JsonAnyGetter
  public Map<String, Object> getAdditionalProperties() {
    return additionalProperties;
  }

  @JsonProperty("condition")
  @VisibleForTesting
  public void setCondition(String condition) {
    this.condition = condition;
  }

  @JsonProperty("label")
  @VisibleForTesting
  protected void setLabel(String label) {
    this.label = label;
  }

  @JsonProperty("skip")
  @VisibleForTesting
  protected void setSkip(boolean skip) {
    this.skip = skip;
  }

  /**
   * Receives every JSON property that no creator parameter or setter claims; a repeated key
   * overwrites the earlier value.
   */
  @JsonAnySetter
  @VisibleForTesting
  protected void setAdditionalProperty(String key, Object value) {
    this.additionalProperties.put(key, value);
  }

  /**
   * Serializes obj to a tree, which must be a JSON object or the cast to ObjectNode fails,
   * replaces the id, and deserializes into obj's runtime class, so the copy keeps its concrete
   * type and other settings. For creators that pass id to super, as the subclasses here do, a null
   * id yields a freshly generated UUID.
   */
  public static <T> T newId(ObjectMapper mapper, T obj, String id) throws IOException {
    ObjectNode existing = mapper.valueToTree(obj);
    existing.put("id", id);
    return mapper.treeToValue(existing, (Class<T>) obj.getClass());
  }

  /**
   * Class, id and type decide equality; skip, label, condition, extra properties and subclass
   * settings are ignored. So two LoggingIndexStageConfig objects with id "a" and different
   * detailed flags are equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    StageConfig that = (StageConfig) o;

    if (!id.equals(that.id)) return false;
    return type.equals(that.type);

  }

  @Override
  public int hashCode() {
    int result = id.hashCode();
    result = 31 * result + type.hashCode();
    return result;
  }
}
