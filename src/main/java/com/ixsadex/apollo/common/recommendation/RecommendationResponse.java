/*
 * Wraps recommended items of any type with a header and optional debug data for JSON output. The
 * constructor and setter keep the items list non-null, so it is always written, as [] when empty.
 * A null header or debug object is left out.
 */
package com.ixsadex.apollo.common.recommendation;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/** A recommendation response: header, the recommended items in order and optional debug info. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RecommendationResponse<T> {
  private ResponseHeader responseHeader;
  private List<T> items = new ArrayList<>();
  private RecommendationDebugQuery debugInfo;

  public RecommendationResponse() {
  }

  public RecommendationResponse(ResponseHeader responseHeader, List<T> items, RecommendationDebugQuery debugInfo) {
    this.responseHeader = responseHeader;
    // The caller's list is kept, not copied, so later changes to it show in the response.
    this.items = items == null ? new ArrayList<>() : items;
    this.debugInfo = debugInfo;
  }

  @JsonProperty("responseHeader")
  public ResponseHeader getResponseHeader() {
    return responseHeader;
  }

  public void setResponseHeader(ResponseHeader responseHeader) {
    this.responseHeader = responseHeader;
  }

  @JsonProperty("items")
  public List<T> getItems() {
    return items;
  }

  /**
   * Replaces the items list; null becomes an empty list.
   */
  public void setDocResults(List<T> items) {
    this.items = items == null ? new ArrayList<>() : items;
  }

  /**
   * Written under the JSON key "debug" rather than the getter's name.
   */
  @JsonProperty("debug")
  public RecommendationDebugQuery getDebugInfo() {
    return debugInfo;
  }

  public void setDebugInfo(RecommendationDebugQuery debugInfo) {
    this.debugInfo = debugInfo;
  }

  @Override
  public String toString() {
    return "RecommendationResponse{responseHeader=" + responseHeader + ", items=" + items + ", debug=" + debugInfo + "}";
  }
}
