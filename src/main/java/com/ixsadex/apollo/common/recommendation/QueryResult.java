/*
 * Pairs a query string with the float weight that CompareQueryResult sorts on.
 */
package com.ixsadex.apollo.common.recommendation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A recommended query and its weight. */
public class QueryResult {
  private final String query;
  private float weight;

  @JsonCreator
  public QueryResult(@JsonProperty("query") String query, @JsonProperty("weight") Float weight) {
    this.query = query;
    // A missing weight becomes 0, so the query sorts and serializes as if it had weight 0.
    this.weight = weight == null ? 0f : weight;
  }

  @JsonProperty("query")
  public String getQuery() {
    return query;
  }

  @JsonProperty("weight")
  public float getWeight() {
    return weight;
  }

  public void setWeight(float weight) {
    this.weight = weight;
  }

  @Override
  public String toString() {
    return query + "^" + weight;
  }
}
