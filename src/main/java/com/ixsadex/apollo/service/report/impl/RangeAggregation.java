package com.ixsadex.apollo.service.report.impl;

/**
 * Buckets documents by ranges of a field's values from start to end, each gap wide (Solr values
 * or date math: "NOW-7DAYS", "+1DAY").
 */
public class RangeAggregation extends Aggregation {
  private final String start;
  private final String end;
  private final String gap;

  public RangeAggregation(String field, String start, String end, String gap) {
    super(field);
    this.start = start;
    this.end = end;
    this.gap = gap;
  }

  public String getStart() {
    return start;
  }

  public String getEnd() {
    return end;
  }

  public String getGap() {
    return gap;
  }
}
