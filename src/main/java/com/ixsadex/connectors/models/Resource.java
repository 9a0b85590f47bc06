package com.ixsadex.connectors.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * A named resource a datasource can use (e.g. an uploaded JDBC driver) and its properties.
 */
public class Resource {

  private final String name;
  private final Map<String, String> properties;

  @JsonCreator
  public Resource(@JsonProperty("name") String name, @JsonProperty("properties") Map<String, String> properties) {
    this.name = name;
    this.properties = properties;
  }

  public String getName() {
    return name;
  }

  public Map<String, String> getProperties() {
    return properties;
  }
}
