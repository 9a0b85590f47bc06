/*
 * Holds a SQL statement with an optional cache name, a flush flag and named parameters, and can be
 * built from JSON by Jackson. The constructor rejects blank SQL and collapses its whitespace.
 * Equality compares the SQL, cache name and parameters. toString renders the object as JSON on its
 * first call and keeps that string for later calls.
 */
package com.ixsadex.apollo.common.models.catalog;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Null fields, such as an unset cacheResultsAs, are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CatalogQuery {

  public final String sql;

  public final String cacheResultsAs;

  public final Boolean flushCaches;

  public final Map<String, Object> params = new HashMap<>();

  private String jsonString = null;

  @JsonCreator
  public CatalogQuery(String sql) {
    this(sql, null, false, null);
  }

  @JsonCreator
  public CatalogQuery(@JsonProperty("sql") String sql,
                      @JsonProperty("cacheResultsAs") String cacheResultsAs,
                      @JsonProperty("flushCaches") Boolean flushCaches,
                      @JsonProperty("params") Map<String, Object> params) {
    // Rejects null, empty and whitespace-only SQL alike.
    if (sql == null || sql.trim().isEmpty())
      throw new IllegalArgumentException("SQL statement is required");

    // Collapses every run of whitespace, newlines included, into one space, so "SELECT\n    *" is
    // stored as "SELECT *".
    this.sql = sql.replaceAll("\\s+"," ");
    if (params != null)
      this.params.putAll(params);
    // A missing flag is stored as false, never null.
    this.flushCaches = flushCaches != null ? flushCaches : false;
    this.cacheResultsAs = cacheResultsAs;
  }

  @JsonIgnore
  public String getQueryDebugString() {
    String query = sql;
    // sql was already collapsed in the constructor, so this returns the same text as the field.
    return query.replaceAll("\\s+"," ");
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    CatalogQuery that = (CatalogQuery) o;

    // flushCaches is not compared, so two queries differing only in that flag are equal.
    if (!sql.equals(that.sql)) return false;
    if (cacheResultsAs != null ?
        !cacheResultsAs.equals(that.cacheResultsAs) : that.cacheResultsAs != null) return false;
    return params.equals(that.params);
  }

  @Override
  public int hashCode() {
    // Hashes only the SQL; this stays consistent with equals because equal queries share the same
    // SQL.
    return sql.hashCode();
  }

  @Override
  public String toString() {
    // The JSON is built once and cached; if serialization fails, the identity string plus the
    // exception text is cached instead.
    if (jsonString == null) {
      ObjectMapper mapper = new ObjectMapper();
      try {
        jsonString = mapper.writeValueAsString(this);
      } catch (IOException exc) {
        jsonString = super.toString()+"; "+exc;
      }
    }
    return jsonString;
  }
}
