package com.ixsadex.apollo.pipeline.schema;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A reference to another schema, such as "#" for the whole document. Written without a type.
 */
public class RefType extends AnyType<Object, RefType> {
  @JsonProperty("$ref")
  private String typeRef;

  public static RefType create() {
    return new RefType();
  }

  public RefType withTypeRef(String typeRef) {
    this.typeRef = typeRef;
    return this;
  }

  public String getTypeRef() {
    return typeRef;
  }

  @Override
  protected RefType getThis() {
    return this;
  }

  @JsonIgnore
  @Override
  public SchemaTypes getType() {
    return SchemaTypes.Ref;
  }
}
