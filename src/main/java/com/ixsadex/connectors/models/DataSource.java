package com.ixsadex.connectors.models;

import com.ixsadex.apollo.common.objects.Entity;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.schema.AnyType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.connectors.utils.FieldMappingUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A configured datasource: which connector and datasource type crawl it, the index pipeline,
 * parser and collection its documents go to, and the type-specific properties. Property values
 * are plain JSON values (strings, numbers, booleans, lists, nested maps).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataSource implements Entity {

  public static final String SECURITY_TRIMMING_PROPERTY = "enable_security_trimming";
  public static final String INITIAL_MAPPING_PROPERTY = "initial_mapping";

  private String id;
  private Date created;
  private Date modified;
  private String connector;
  private String type;
  private String description;
  private String pipeline;
  private String parserId;
  private String collection;
  private Map<String, Object> properties = new LinkedHashMap<>();

  public DataSource() {
  }

  public DataSource(String id, String connector, String type) {
    this.id = id;
    this.connector = connector;
    this.type = type;
  }

  /**
   * A new datasource of a type, with the schema defaults of the type's "properties" filled in.
   */
  public DataSource(String type, String connector, ObjectType schema) {
    this.type = type;
    this.connector = connector;
    AnyType<?, ?> props = schema == null ? null : schema.getProperties().get("properties");
    if (props instanceof ObjectType) {
      for (Map.Entry<String, AnyType> e : ((ObjectType) props).getProperties().entrySet()) {
        if (e.getValue().getDefaultValue() != null) {
          properties.put(e.getKey(), e.getValue().getDefaultValue());
        }
      }
    }
  }

  /**
   * A copy whose properties (and the maps and lists nested in them) can be changed without
   * touching the original.
   */
  public DataSource(DataSource other) {
    this.id = other.id;
    this.created = other.created == null ? null : new Date(other.created.getTime());
    this.modified = other.modified == null ? null : new Date(other.modified.getTime());
    this.connector = other.connector;
    this.type = other.type;
    this.description = other.description;
    this.pipeline = other.pipeline;
    this.parserId = other.parserId;
    this.collection = other.collection;
    this.properties = deepCopy(other.properties);
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public Date getCreated() {
    return created;
  }

  public void setCreated(Date created) {
    this.created = created;
  }

  public Date getModified() {
    return modified;
  }

  public void setModified(Date modified) {
    this.modified = modified;
  }

  public String getConnector() {
    return connector;
  }

  public void setConnector(String connector) {
    this.connector = connector;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getPipeline() {
    return pipeline;
  }

  public void setPipeline(String pipeline) {
    this.pipeline = pipeline;
  }

  public String getParserId() {
    return parserId;
  }

  public void setParserId(String parserId) {
    this.parserId = parserId;
  }

  public String getCollection() {
    return collection;
  }

  public void setCollection(String collection) {
    this.collection = collection;
  }

  public Map<String, Object> getProperties() {
    return properties;
  }

  public void setProperties(Map<String, Object> properties) {
    this.properties = properties == null ? new LinkedHashMap<>() : new LinkedHashMap<>(properties);
  }

  public Object getProperty(String name) {
    return properties.get(name);
  }

  public Object getProperty(String name, Object defaultValue) {
    Object value = properties.get(name);
    return value == null ? defaultValue : value;
  }

  /** Sets a property; a null value removes it. */
  public void setProperty(String name, Object value) {
    if (value == null) {
      properties.remove(name);
    } else {
      properties.put(name, value);
    }
  }

  public String getString(String name) {
    return getString(name, null);
  }

  public String getString(String name, String defaultValue) {
    Object value = properties.get(name);
    return value == null ? defaultValue : value.toString();
  }

  /** False when the property is unset. */
  public boolean getBoolean(String name) {
    return getBoolean(name, false);
  }

  public boolean getBoolean(String name, boolean defaultValue) {
    Object value = properties.get(name);
    if (value == null) {
      return defaultValue;
    }
    return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(value.toString().trim());
  }

  /** 0 when the property is unset. */
  public long getLong(String name) {
    return getLong(name, 0L);
  }

  /**
   * @throws NumberFormatException if the value is not a whole number
   */
  public long getLong(String name, long defaultValue) {
    Object value = properties.get(name);
    if (value == null) {
      return defaultValue;
    }
    return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
  }

  /** 0 when the property is unset. */
  public int getInt(String name) {
    return getInt(name, 0);
  }

  /**
   * @throws NumberFormatException if the value is not a whole number
   */
  public int getInt(String name, int defaultValue) {
    Object value = properties.get(name);
    if (value == null) {
      return defaultValue;
    }
    return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
  }

  /**
   * The field mapping applied before documents enter the index pipeline, kept in the
   * "initial_mapping" property (in the map form of {@link FieldMappingUtil#toMap}); null if unset.
   */
  @JsonIgnore
  @SuppressWarnings("unchecked")
  public FieldMappingConfig getInitialFieldMapping() {
    Object value = properties.get(INITIAL_MAPPING_PROPERTY);
    if (value instanceof FieldMappingConfig) {
      return (FieldMappingConfig) value;
    }
    return value instanceof Map ? FieldMappingUtil.fromMap((Map<String, Object>) value) : null;
  }

  /**
   * True when the security-trimming property is set: a nested settings map, true, or "true".
   */
  @JsonIgnore
  public boolean isSecurityTrimmingEnabled() {
    Object value = properties.get(SECURITY_TRIMMING_PROPERTY);
    if (value instanceof Map) {
      return true;
    }
    return value != null && Boolean.parseBoolean(value.toString().trim());
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> deepCopy(Map<String, Object> map) {
    Map<String, Object> copy = new LinkedHashMap<>();
    if (map != null) {
      for (Map.Entry<String, Object> e : map.entrySet()) {
        copy.put(e.getKey(), deepCopyValue(e.getValue()));
      }
    }
    return copy;
  }

  @SuppressWarnings("unchecked")
  private static Object deepCopyValue(Object value) {
    if (value instanceof Map) {
      return deepCopy((Map<String, Object>) value);
    }
    if (value instanceof List) {
      List<Object> list = new ArrayList<>();
      for (Object o : (List<Object>) value) {
        list.add(deepCopyValue(o));
      }
      return list;
    }
    return value;
  }

  @Override
  public String toString() {
    return "DataSource{id=" + id + ", connector=" + connector + ", type=" + type + ", pipeline=" + pipeline
        + ", collection=" + collection + "}";
  }
}
