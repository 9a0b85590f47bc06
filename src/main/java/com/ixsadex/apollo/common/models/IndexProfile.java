/*
 * Immutable entity that maps its id, pipeline id, collection id, parser and parameter list to
 * JSON, where pipeline and collection appear as indexPipeline and collection. Null and empty
 * values are left out of the JSON. Equality and hashing use all five fields, so two profiles with
 * the same id but different settings are unequal.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.objects.Entity;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Names the index pipeline, target collection and (optional) parser to use when indexing through
 * this profile, plus request parameters to add.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class IndexProfile implements Entity {
  private static final long serialVersionUID = 1L;

  private final String id;
  private final String pipelineId;
  private final String collectionId;
  private final String parser;
  /**
   * Each entry is a free-form map. The list is kept as given, without a copy, and may be null.
   */
  private final List<Map<String, Object>> params;

  /**
   * The JSON names differ from the field names: indexPipeline fills pipelineId and collection
   * fills collectionId.
   */
  @JsonCreator
  public IndexProfile(@JsonProperty("id") String id,
                      @JsonProperty("indexPipeline") String pipelineId,
                      @JsonProperty("collection") String collectionId,
                      @JsonProperty("parser") String parser,
                      @JsonProperty("params") List<Map<String, Object>> params) {
    this.id = id;
    this.pipelineId = pipelineId;
    this.collectionId = collectionId;
    this.parser = parser;
    this.params = params;
  }

  @Override
  @JsonProperty("id")
  public String getId() {
    return id;
  }

  @JsonProperty("indexPipeline")
  public String getPipelineId() {
    return pipelineId;
  }

  @JsonProperty("collection")
  public String getCollectionId() {
    return collectionId;
  }

  @JsonProperty("parser")
  public String getParser() {
    return parser;
  }

  @JsonProperty("params")
  public List<Map<String, Object>> getParams() {
    return params;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof IndexProfile)) return false;
    IndexProfile that = (IndexProfile) o;
    // Compares every field, including params through List.equals, so the order of the parameter
    // maps matters.
    return Objects.equals(id, that.id) && Objects.equals(pipelineId, that.pipelineId)
        && Objects.equals(collectionId, that.collectionId) && Objects.equals(parser, that.parser)
        && Objects.equals(params, that.params);
  }

  @Override
  public int hashCode() {
    // Uses the same five fields as equals, so equal profiles always hash alike.
    return Objects.hash(id, pipelineId, collectionId, parser, params);
  }

  @Override
  public String toString() {
    return "IndexProfile{id='" + id + "', indexPipeline='" + pipelineId + "', collection='" + collectionId
        + "', parser='" + parser + "', params=" + params + "}";
  }
}
