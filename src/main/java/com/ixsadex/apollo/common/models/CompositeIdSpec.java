package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.io.Serializable;
import java.util.Objects;

/**
 * How to build Solr composite ids for a collection, so documents with the same route key land on
 * the same shard: "key1!docId", or "key1!key2!docId" with a second level. The route keys are the
 * first values of routeKey1Field and routeKey2Field; routeKey1Bits ("key1/bits!docId") limits how
 * many hash bits the first key decides.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CompositeIdSpec implements Serializable {
  private static final long serialVersionUID = 1L;
  public static final String SEPARATOR = "!";

  @JsonProperty("routeKey1Field")
  public final String routeKey1Field;
  @JsonProperty("routeKey2Field")
  public final String routeKey2Field;
  @JsonProperty("routeKey1Bits")
  public final Integer routeKey1Bits;

  @JsonCreator
  public CompositeIdSpec(@JsonProperty("routeKey1Field") String routeKey1Field,
                         @JsonProperty("routeKey2Field") String routeKey2Field,
                         @JsonProperty("routeKey1Bits") Integer routeKey1Bits) {
    this.routeKey1Field = routeKey1Field;
    this.routeKey2Field = routeKey2Field;
    this.routeKey1Bits = routeKey1Bits;
  }

  /**
   * The document's id prefixed with its route keys. Ids that already are composite, and
   * documents without a value for the first route key field, keep their id.
   */
  public String toCompositeId(PipelineDocument doc) {
    String id = doc.getId();
    if (id == null || id.contains(SEPARATOR) || routeKey1Field == null) {
      return id;
    }
    String key1 = routeKey(doc, routeKey1Field);
    if (key1 == null) {
      return id;
    }
    StringBuilder sb = new StringBuilder(key1);
    if (routeKey1Bits != null) {
      sb.append('/').append(routeKey1Bits);
    }
    sb.append(SEPARATOR);
    String key2 = routeKey2Field == null ? null : routeKey(doc, routeKey2Field);
    if (key2 != null) {
      sb.append(key2).append(SEPARATOR);
    }
    return sb.append(id).toString();
  }

  private static String routeKey(PipelineDocument doc, String field) {
    Object value = doc.getFirstFieldValue(field);
    if (value == null) {
      return null;
    }
    String key = value.toString().replace(SEPARATOR, "");
    return key.isEmpty() ? null : key;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof CompositeIdSpec)) return false;
    CompositeIdSpec that = (CompositeIdSpec) o;
    return Objects.equals(routeKey1Field, that.routeKey1Field) && Objects.equals(routeKey2Field, that.routeKey2Field)
        && Objects.equals(routeKey1Bits, that.routeKey1Bits);
  }

  @Override
  public int hashCode() {
    return Objects.hash(routeKey1Field, routeKey2Field, routeKey1Bits);
  }

  @Override
  public String toString() {
    return "CompositeIdSpec{routeKey1Field='" + routeKey1Field + "', routeKey2Field='" + routeKey2Field
        + "', routeKey1Bits=" + routeKey1Bits + "}";
  }
}
