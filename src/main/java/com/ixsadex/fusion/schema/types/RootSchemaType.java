package com.ixsadex.fusion.schema.types;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The top-level schema of a connector's configuration, as a plugin publishes it. It is read
 * directly (not through the "type" member), so it turns off the type lookup of {@link AnyType}.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class RootSchemaType extends ObjectType {

  private String category;

  public String getCategory() {
    return category;
  }

  public void setCategory(String category) {
    this.category = category;
  }
}
