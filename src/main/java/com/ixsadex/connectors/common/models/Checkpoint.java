package com.ixsadex.connectors.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Where a datasource's last crawl stopped, as the fetcher-specific parameters it needs to resume
 * (e.g. a last-modified time or a page token). Stored as JSON per datasource id.
 */
public class Checkpoint {

  private final String id;
  private final Map<String, Object> params;

  @JsonCreator
  public Checkpoint(@JsonProperty("id") String id, @JsonProperty("params") Map<String, Object> params) {
    this.id = id;
    this.params = params == null ? new LinkedHashMap<>() : new LinkedHashMap<>(params);
  }

  public String getId() {
    return id;
  }

  public Map<String, Object> getParams() {
    return params;
  }

  @Override
  public String toString() {
    return "Checkpoint{id=" + id + ", params=" + params + "}";
  }
}
