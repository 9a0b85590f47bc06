package com.ixsadex.apollo.spark;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixsadex.apollo.common.objects.Entity;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Base of all Spark job configurations. The JSON property "type" selects the subclass through its
 * {@link JsonTypeName}; properties that no subclass field takes are kept as additional
 * properties and written back as top-level fields.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
public abstract class SparkJobConfig implements Entity {
  private static final long serialVersionUID = 1L;

  protected final String id;
  protected final String type;
  protected final Map<String, Object> additionalProperties = new LinkedHashMap<>();

  /**
   * The type is read from the class's {@link JsonTypeName}.
   */
  protected SparkJobConfig(String id) {
    this(id, null);
  }

  protected SparkJobConfig(String id, String type) {
    this.id = id;
    if (type == null) {
      JsonTypeName typeName = getClass().getAnnotation(JsonTypeName.class);
      type = typeName != null ? typeName.value() : getClass().getSimpleName();
    }
    this.type = type;
  }

  @Override
  @JsonProperty("id")
  public String getId() {
    return id;
  }

  @JsonProperty("type")
  public String getType() {
    return type;
  }

  @Override
  @JsonAnyGetter
  public Map<String, Object> getAdditionalProperties() {
    return additionalProperties;
  }

  @JsonIgnore
  public void addAdditionalProperty(String key, Object value) {
    additionalProperties.put(key, value);
  }

  /**
   * Replaces every character that is not a letter, digit, '_' or '-' with '_', so the id can be
   * used as a job and resource id. For example "exp 1:groundTruth" gives "exp_1_groundTruth".
   */
  public static String sanitizeJobId(String id) {
    return id == null ? null : id.replaceAll("[^A-Za-z0-9_\\-]", "_");
  }

  /**
   * A copy of the config with another id, made through JSON so that every subclass is copied
   * whole.
   */
  public static SparkJobConfig newId(ObjectMapper mapper, SparkJobConfig config, String id) throws IOException {
    ObjectNode node = mapper.valueToTree(config);
    node.put("id", id);
    return mapper.treeToValue(node, SparkJobConfig.class);
  }

  /**
   * Drops additional properties whose value is null, an empty string, collection or map.
   */
  public static void pruneEmptyAdditionalProps(SparkJobConfig config) {
    config.additionalProperties.values().removeIf(value ->
        value == null
            || (value instanceof String && ((String) value).trim().isEmpty())
            || (value instanceof Collection && ((Collection<?>) value).isEmpty())
            || (value instanceof Map && ((Map<?, ?>) value).isEmpty()));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    SparkJobConfig that = (SparkJobConfig) o;
    return Objects.equals(id, that.id)
        && Objects.equals(type, that.type)
        && Objects.equals(additionalProperties, that.additionalProperties);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, type, additionalProperties);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{id='" + id + "', type='" + type + "', additionalProperties=" + additionalProperties + "}";
  }
}
