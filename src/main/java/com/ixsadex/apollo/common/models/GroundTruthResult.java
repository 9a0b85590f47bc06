/*
 * Immutable query, document id and weight triple, built from JSON by the annotated constructor and
 * written with its properties in the fixed order query, docId, weight.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/** One ground-truth judgement: for a query, how relevant (weight) a document is. */
@JsonPropertyOrder({"query", "docId", "weight"})
public class GroundTruthResult {
  private final String query;
  private final String docId;
  private final double weight;

  @JsonCreator
  public GroundTruthResult(@JsonProperty("query") String query,
                           @JsonProperty("docId") String docId,
                           @JsonProperty("weight") double weight) {
    this.query = query;
    this.docId = docId;
    this.weight = weight;
  }

  @JsonProperty("query")
  public String getQuery() {
    return query;
  }

  @JsonProperty("docId")
  public String getDocId() {
    return docId;
  }

  @JsonProperty("weight")
  public double getWeight() {
    return weight;
  }

  @Override
  public String toString() {
    // Joins the fields with commas and no quoting or escaping: query q, doc d1 and weight 0.5 give
    // q,d1,0.5.
    return query + "," + docId + "," + weight;
  }
}
