package com.ixsadex.apollo.common.models.catalog;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.objects.Entity;

/**
 * An asset of the analytics catalog. Borrowed minimal form (owner: apollo.common).
 */
public class DataAsset implements Entity {
  private static final long serialVersionUID = 1L;

  private final String id;

  @JsonCreator
  public DataAsset(@JsonProperty("id") String id) {
    this.id = id;
  }

  @Override
  @JsonProperty("id")
  public String getId() {
    return id;
  }
}
