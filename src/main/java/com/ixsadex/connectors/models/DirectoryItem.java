package com.ixsadex.connectors.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One entry of a datasource's browsable source tree: its id (path or source id), display name
 * and whether it is a directory or a file.
 */
public class DirectoryItem {

  public enum ItemType {
    DIRECTORY,
    FILE
  }

  private final String id;
  private final String name;
  private final ItemType type;

  @JsonCreator
  public DirectoryItem(@JsonProperty("id") String id, @JsonProperty("name") String name,
                       @JsonProperty("type") ItemType type) {
    this.id = id;
    this.name = name;
    this.type = type;
  }

  public static DirectoryItem directory(String id, String name, ItemType type) {
    return new DirectoryItem(id, name, type);
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public ItemType getType() {
    return type;
  }
}
