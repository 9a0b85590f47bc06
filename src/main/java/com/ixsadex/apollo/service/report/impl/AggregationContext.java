package com.ixsadex.apollo.service.report.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The documents a report run covers: Solr filter queries that all must match.
 */
public class AggregationContext {
  private final List<String> filters;

  public AggregationContext(List<String> filters) {
    this.filters = Collections.unmodifiableList(new ArrayList<>(filters));
  }

  public List<String> getFilters() {
    return filters;
  }
}
