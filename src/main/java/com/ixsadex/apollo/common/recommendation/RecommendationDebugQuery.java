/*
 * Carries debug details for one recommendation call, filled in through setters: request
 * parameters, each name with its list of values, plus two durations.
 */
package com.ixsadex.apollo.common.recommendation;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/** Debug information of a recommendation: the Solr request made and its timings (ms). */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RecommendationDebugQuery {
  private Map<String, List<String>> solrParams;
  /**
   * These are primitive longs and never null, so NON_NULL always writes both times, as 0 when
   * never set; only solrParams can be left out.
   */
  private long queryTime;
  private long aggrTime;

  public RecommendationDebugQuery() {
  }

  @JsonProperty("solrParams")
  public Map<String, List<String>> getSolrParams() {
    return solrParams;
  }

  public void setSolrParams(Map<String, List<String>> solrParams) {
    // Stores the given map without copying, so later changes to it appear in the output.
    this.solrParams = solrParams;
  }

  @JsonProperty("queryTime")
  public long getQueryTime() {
    return queryTime;
  }

  public void setQueryTime(long queryTime) {
    this.queryTime = queryTime;
  }

  @JsonProperty("aggrTime")
  public long getAggrTime() {
    return aggrTime;
  }

  public void setAggrTime(long aggrTime) {
    this.aggrTime = aggrTime;
  }

  @Override
  public String toString() {
    return "RecommendationDebugQuery{solrParams=" + solrParams + ", queryTime=" + queryTime + ", aggrTime=" + aggrTime + "}";
  }
}
