/*
 * Base of the schema node tree that SchemaGenerator builds and that SchemaValidator and
 * SchemaWalker read, written and parsed by Jackson. Each subclass reports its JSON type name
 * through getType, while the shared title, description, hints and default live here.
 */
package com.ixsadex.fusion.schema.types;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a configuration's JSON schema. The "type" member of the JSON picks the subclass.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonSubTypes({
    // With EXISTING_PROPERTY, Jackson reads "type" to choose the subclass and writes it only
    // through getType, so it appears once.
    @JsonSubTypes.Type(value = StringType.class, name = StringType.TYPE),
    @JsonSubTypes.Type(value = NumberType.class, name = NumberType.TYPE),
    @JsonSubTypes.Type(value = NumberType.IntegerType.class, name = NumberType.IntegerType.TYPE),
    @JsonSubTypes.Type(value = BooleanType.class, name = BooleanType.TYPE),
    @JsonSubTypes.Type(value = ObjectType.class, name = ObjectType.TYPE),
    @JsonSubTypes.Type(value = ArrayType.class, name = ArrayType.TYPE)
})
public abstract class AnyType {

  private String title;
  private String description;
  // Hints start empty and are never null. NON_EMPTY leaves an empty list, like a null title, out
  // of the JSON.
  private List<String> hints = new ArrayList<>();
  private Object defaultValue;

  /**
   * The JSON schema type name, e.g. "string" or "object".
   */
  @JsonProperty("type")
  public abstract String getType();

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public List<String> getHints() {
    return hints;
  }

  public void setHints(List<String> hints) {
    // A null list is replaced by an empty one to keep hints non-null. A given list is stored as it
    // is, so a fixed-size one cannot grow later.
    this.hints = hints == null ? new ArrayList<>() : hints;
  }

  // The default is kept under the JSON key "default", and a null default is left out of the
  // output.
  @JsonProperty("default")
  public Object getDefaultValue() {
    return defaultValue;
  }

  @JsonProperty("default")
  public void setDefaultValue(Object defaultValue) {
    this.defaultValue = defaultValue;
  }
}
