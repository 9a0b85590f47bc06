/*
 * Carries the query parameters and elapsed time at the top of a recommendation response. Jackson
 * writes it through the annotated getters and can read it back through the no-argument constructor
 * and setters.
 */
package com.ixsadex.apollo.common.recommendation;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Header of a recommendation response: the request parameters and the time taken (ms). */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ResponseHeader {
  private RecommenderQueryParams queryParams;
  private long totalTime;

  public ResponseHeader() {
  }

  public ResponseHeader(RecommenderQueryParams queryParams, long totalTime) {
    this.queryParams = queryParams;
    this.totalTime = totalTime;
  }

  /**
   * Serialized under "params", not "queryParams". A null value is left out of the JSON, while
   * totalTime is a primitive and is always written, as 0 if never set.
   */
  @JsonProperty("params")
  public RecommenderQueryParams getQueryParams() {
    return queryParams;
  }

  public void setQueryParams(RecommenderQueryParams queryParams) {
    this.queryParams = queryParams;
  }

  @JsonProperty("totalTime")
  public long getTotalTime() {
    return totalTime;
  }

  public void setTotalTime(long totalTime) {
    this.totalTime = totalTime;
  }

  @Override
  public String toString() {
    return "ResponseHeader{params=" + queryParams + ", totalTime=" + totalTime + "}";
  }
}
