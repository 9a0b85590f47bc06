/*
 * Pairs a fixed document id with a nullable Double weight that can be changed after creation.
 */
package com.ixsadex.apollo.common.recommendation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/** A recommended document and its weight (higher is better; null when unknown). */
public class DocumentResult {
  private final String docId;
  private Double weight;

  public DocumentResult(String docId) {
    this(docId, null);
  }

  @JsonCreator
  public DocumentResult(@JsonProperty("docId") String docId, @JsonProperty("weight") Double weight) {
    this.docId = docId;
    this.weight = weight;
  }

  @JsonProperty("docId")
  public String getDocId() {
    return docId;
  }

  @JsonProperty("weight")
  public Double getWeight() {
    return weight;
  }

  public void setWeight(Double weight) {
    this.weight = weight;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof DocumentResult)) return false;
    DocumentResult that = (DocumentResult) o;
    // Weights are compared by value, and null equals only null, matching the fields hashed below.
    return Objects.equals(docId, that.docId) && Objects.equals(weight, that.weight);
  }

  @Override
  public int hashCode() {
    return Objects.hash(docId, weight);
  }

  @Override
  public String toString() {
    // A missing weight prints as the text null, e.g. "d1^null".
    return docId + "^" + weight;
  }
}
