package com.ixsadex.fusion.connector.plugin.api.security;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A Solr filter query that trims search results to what a user may see. The filter may refer to
 * nested clauses by parameter name ({@code {!query v=$name}}); those clauses are passed to Solr
 * as request parameters.
 */
public class SecurityFilter {

  private final String filter;
  private final Map<String, String> nestedClauses;

  public SecurityFilter(String filter) {
    this(filter, null);
  }

  @JsonCreator
  public SecurityFilter(@JsonProperty("filter") String filter,
                        @JsonProperty("nestedClauses") Map<String, String> nestedClauses) {
    this.filter = filter;
    // a mutable copy: callers merge filters by taking clauses out of it
    this.nestedClauses = nestedClauses == null ? new HashMap<>() : new HashMap<>(nestedClauses);
  }

  public String getFilter() {
    return filter;
  }

  public Map<String, String> getNestedClauses() {
    return nestedClauses;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof SecurityFilter)) return false;
    SecurityFilter that = (SecurityFilter) o;
    return Objects.equals(filter, that.filter) && Objects.equals(nestedClauses, that.nestedClauses);
  }

  @Override
  public int hashCode() {
    return Objects.hash(filter, nestedClauses);
  }

  @Override
  public String toString() {
    return "SecurityFilter{filter='" + filter + "', nestedClauses=" + nestedClauses + "}";
  }
}
