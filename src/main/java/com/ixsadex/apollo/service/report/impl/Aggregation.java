package com.ixsadex.apollo.service.report.impl;

/**
 * How a report buckets the documents of its context, over one field.
 */
public abstract class Aggregation {
  private final String field;

  protected Aggregation(String field) {
    this.field = field;
  }

  public String getField() {
    return field;
  }
}
