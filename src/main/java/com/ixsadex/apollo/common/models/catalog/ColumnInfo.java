package com.ixsadex.apollo.common.models.catalog;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/** What is known about a column of a data asset: its type, hints, statistics, facets and pivots. */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ColumnInfo implements Serializable {
  @JsonProperty("name")
  public final String name;
  @JsonProperty("type")
  public final String type;
  @JsonProperty("hints")
  public final List<String> hints;
  @JsonProperty("stats")
  public final ColumnStats stats;
  @JsonProperty("facets")
  public final Map<String, Object> facets;
  @JsonProperty("pivots")
  public final Map<String, Object> pivots;

  @JsonCreator
  public ColumnInfo(@JsonProperty("name") String name,
                    @JsonProperty("type") Object type,
                    @JsonProperty("hints") Collection<String> hints,
                    @JsonProperty("stats") ColumnStats stats,
                    @JsonProperty("facets") Map<String, Object> facets,
                    @JsonProperty("pivots") Map<String, Object> pivots) {
    this.name = name;
    this.type = type == null ? null : String.valueOf(type);
    this.hints = hints == null ? null : new ArrayList<>(hints);
    this.stats = stats;
    this.facets = facets;
    this.pivots = pivots;
  }

  @Override
  public String toString() {
    return "ColumnInfo{name='" + name + "', type='" + type + "', stats=" + stats + "}";
  }
}
