package com.ixsadex.connectors.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.objects.Entity;

/**
 * A configured data source of a connector. Borrowed minimal form (owner: connectors).
 */
public class DataSource implements Entity {
  private static final long serialVersionUID = 1L;

  private final String id;

  @JsonCreator
  public DataSource(@JsonProperty("id") String id) {
    this.id = id;
  }

  @Override
  @JsonProperty("id")
  public String getId() {
    return id;
  }
}
