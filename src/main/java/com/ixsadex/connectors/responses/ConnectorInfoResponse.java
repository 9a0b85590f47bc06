package com.ixsadex.connectors.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The description of a V4 (plugin) connector as returned by its info endpoint: its type name and
 * the JSON schema of its configuration.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConnectorInfoResponse {

  private String name;
  private Schema schema;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Schema getSchema() {
    return schema;
  }

  public void setSchema(Schema schema) {
    this.schema = schema;
  }

  /**
   * The configuration schema: title, description, category, required keys and the property
   * schemas keyed by property name.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class Schema {
    private String title;
    private String description;
    private String category;
    private List<String> required = new ArrayList<>();
    private Map<String, Object> properties = new LinkedHashMap<>();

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

    public String getCategory() {
      return category;
    }

    public void setCategory(String category) {
      this.category = category;
    }

    public List<String> getRequired() {
      return required;
    }

    public void setRequired(List<String> required) {
      this.required = required == null ? new ArrayList<>() : required;
    }

    public Map<String, Object> getProperties() {
      return properties;
    }

    public void setProperties(Map<String, Object> properties) {
      this.properties = properties == null ? new LinkedHashMap<>() : properties;
    }
  }
}
