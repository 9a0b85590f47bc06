package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.io.Serializable;
import java.util.Objects;

/**
 * How to build Solr composite ids ("routeKey!docId", or "routeKey/bits!docId") for a collection,
 * so documents with the same route key land on the same shard. The route key is the first value
 * of routeKeyField.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CompositeIdSpec implements Serializable {
  private static final long serialVersionUID = 1L;
  public static final String SEPARATOR = "!";

  private final String routeKeyField;
  private final Integer routeKeyBits;

  @JsonCreator
  public CompositeIdSpec(@JsonProperty("routeKeyField") String routeKeyField,
                         @JsonProperty("routeKeyBits") Integer routeKeyBits) {
    this.routeKeyField = routeKeyField;
    this.routeKeyBits = routeKeyBits;
  }

  @JsonProperty("routeKeyField")
  public String getRouteKeyField() {
    return routeKeyField;
  }

  @JsonProperty("routeKeyBits")
  public Integer getRouteKeyBits() {
    return routeKeyBits;
  }

  /**
   * The document's id prefixed with its route key. Ids that already are composite, and documents
   * without a route key value, keep their id.
   */
  public String toCompositeId(PipelineDocument doc) {
    String id = doc.getId();
    if (id == null || id.contains(SEPARATOR) || routeKeyField == null) {
      return id;
    }
    Object routeKey = doc.getFirstFieldValue(routeKeyField);
    if (routeKey == null || routeKey.toString().isEmpty()) {
      return id;
    }
    String prefix = routeKey.toString().replace(SEPARATOR, "");
    if (routeKeyBits != null) {
      prefix = prefix + "/" + routeKeyBits;
    }
    return prefix + SEPARATOR + id;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof CompositeIdSpec)) return false;
    CompositeIdSpec that = (CompositeIdSpec) o;
    return Objects.equals(routeKeyField, that.routeKeyField) && Objects.equals(routeKeyBits, that.routeKeyBits);
  }

  @Override
  public int hashCode() {
    return Objects.hash(routeKeyField, routeKeyBits);
  }

  @Override
  public String toString() {
    return "CompositeIdSpec{routeKeyField='" + routeKeyField + "', routeKeyBits=" + routeKeyBits + "}";
  }
}
