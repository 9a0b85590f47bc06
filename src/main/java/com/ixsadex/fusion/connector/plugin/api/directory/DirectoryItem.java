package com.ixsadex.fusion.connector.plugin.api.directory;

/**
 * An entry of a directory listing a plugin shows while a config is set up (e.g. to pick the
 * folders to crawl).
 */
public class DirectoryItem {

  private final String id;
  private final String name;

  public DirectoryItem(String id, String name) {
    this.id = id;
    this.name = name;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return "DirectoryItem{id='" + id + "', name='" + name + "'}";
  }
}
