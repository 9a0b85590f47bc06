/*
 * Holds an immutable snapshot of one collection's size and usage figures. Jackson builds it
 * through the annotated constructor and writes it back out through the annotated getters. Every
 * field is final and is set only in that constructor.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * Size and usage of a collection: documents, search requests, average request time (-1 without
 * requests), index size and last index modification.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CollectionMetrics {
  /**
   * The numeric fields are boxed, but they are filled from the constructor's primitive parameters,
   * so they are never null. NON_NULL can therefore drop only collectionId and lastModified from
   * the JSON.
   */
  private final String collectionId;
  private final Long documentCount;
  private final Long requestCount;
  private final Double avgTimePerRequestMs;
  private final Long sizeInBytes;
  private final Date lastModified;

  /**
   * Takes primitives, so a caller cannot pass "unknown" for a count. Any absent figure has to be
   * given as a number, such as -1 for the average time when there were no requests.
   */
  @JsonCreator
  public CollectionMetrics(@JsonProperty("collectionId") String collectionId,
                           @JsonProperty("documentCount") long documentCount,
                           @JsonProperty("requestCount") long requestCount,
                           @JsonProperty("avgTimePerRequestMs") double avgTimePerRequestMs,
                           @JsonProperty("sizeInBytes") long sizeInBytes,
                           @JsonProperty("lastModified") Date lastModified) {
    this.collectionId = collectionId;
    this.documentCount = documentCount;
    this.requestCount = requestCount;
    this.avgTimePerRequestMs = avgTimePerRequestMs;
    this.sizeInBytes = sizeInBytes;
    // The Date is stored by reference, and the getter returns that same object, so changing it
    // through either side changes this snapshot.
    this.lastModified = lastModified;
  }

  @JsonProperty("collectionId")
  public String getCollectionId() {
    return collectionId;
  }

  @JsonProperty("documentCount")
  public Long getDocumentCount() {
    return documentCount;
  }

  @JsonProperty("requestCount")
  public Long getRequestCount() {
    return requestCount;
  }

  @JsonProperty("avgTimePerRequestMs")
  public Double getAvgTimePerRequestMs() {
    return avgTimePerRequestMs;
  }

  @JsonProperty("sizeInBytes")
  public Long getSizeInBytes() {
    return sizeInBytes;
  }

  @JsonProperty("lastModified")
  public Date getLastModified() {
    return lastModified;
  }

  @Override
  public String toString() {
    return "CollectionMetrics{collectionId='" + collectionId + "', documentCount=" + documentCount + ", requestCount="
        + requestCount + ", avgTimePerRequestMs=" + avgTimePerRequestMs + ", sizeInBytes=" + sizeInBytes
        + ", lastModified=" + lastModified + "}";
  }
}
