package com.ixsadex.apollo.common.models.catalog;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Statistics of a column: value range, counts (rows, distinct values, missing values) and, for
 * numeric columns, mean, sum, standard deviation and sum of squares. Unknown values are null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ColumnStats implements Serializable {
  @JsonProperty("min")
  public final Object min;
  @JsonProperty("max")
  public final Object max;
  @JsonProperty("sum")
  public final Object sum;
  @JsonProperty("count")
  public final Long count;
  @JsonProperty("countDistinct")
  public final Long countDistinct;
  @JsonProperty("missing")
  public final Long missing;
  @JsonProperty("mean")
  public final Object mean;
  @JsonProperty("sumOfSquares")
  public final Object sumOfSquares;
  @JsonProperty("stddev")
  public final Object stddev;
  @JsonProperty("percentiles")
  public final Object percentiles;

  @JsonCreator
  public ColumnStats(@JsonProperty("min") Object min,
                     @JsonProperty("max") Object max,
                     @JsonProperty("sum") Object sum,
                     @JsonProperty("count") Long count,
                     @JsonProperty("countDistinct") Long countDistinct,
                     @JsonProperty("missing") Long missing,
                     @JsonProperty("mean") Object mean,
                     @JsonProperty("sumOfSquares") Object sumOfSquares,
                     @JsonProperty("stddev") Object stddev,
                     @JsonProperty("percentiles") Object percentiles) {
    this.min = min;
    this.max = max;
    this.sum = sum;
    this.count = count;
    this.countDistinct = countDistinct;
    this.missing = missing;
    this.mean = mean;
    this.sumOfSquares = sumOfSquares;
    this.stddev = stddev;
    this.percentiles = percentiles;
  }

  /** Counts only, for columns that have no ordering. */
  public ColumnStats(Long count, Long countDistinct, Long missing) {
    this(null, null, null, count, countDistinct, missing, null, null, null, null);
  }

  @Override
  public String toString() {
    return "ColumnStats{min=" + min + ", max=" + max + ", count=" + count + ", countDistinct=" + countDistinct
        + ", missing=" + missing + ", mean=" + mean + ", stddev=" + stddev + "}";
  }
}
