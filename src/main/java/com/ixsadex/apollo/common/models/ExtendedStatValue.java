/*
 * Carries a set of precomputed summary statistics as public final fields. The annotations come
 * from the older org.codehaus Jackson package, so only a mapper from that package reads them; a
 * com.fasterxml mapper does not see them.
 */
package com.ixsadex.apollo.common.models;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/** Summary statistics of a series of numbers; stored inside experiment state with the codehaus mapper. */
public class ExtendedStatValue {
  @JsonProperty("count")
  public final long count;
  @JsonProperty("mean")
  public final double mean;
  @JsonProperty("stdev")
  public final double stdev;
  @JsonProperty("variance")
  public final double variance;
  @JsonProperty("max")
  public final double max;
  @JsonProperty("min")
  public final double min;
  @JsonProperty("sum")
  public final double sum;
  @JsonProperty("sumOfLogs")
  public final double sumOfLogs;
  @JsonProperty("sumOfSquares")
  public final double sumOfSquares;
  @JsonProperty("geometricMean")
  public final double geometricMean;
  @JsonProperty("skewness")
  public final double skewness;
  @JsonProperty("kurtosis")
  public final double kurtosis;

  /**
   * Stores every value exactly as given. Nothing checks that the values agree with each other, for
   * example that stdev is the square root of variance, or that min is not greater than max.
   */
  @JsonCreator
  public ExtendedStatValue(@JsonProperty("count") long count,
                           @JsonProperty("mean") double mean,
                           @JsonProperty("stdev") double stdev,
                           @JsonProperty("variance") double variance,
                           @JsonProperty("max") double max,
                           @JsonProperty("min") double min,
                           @JsonProperty("sum") double sum,
                           @JsonProperty("sumOfLogs") double sumOfLogs,
                           @JsonProperty("sumOfSquares") double sumOfSquares,
                           @JsonProperty("geometricMean") double geometricMean,
                           @JsonProperty("skewness") double skewness,
                           @JsonProperty("kurtosis") double kurtosis) {
    this.count = count;
    this.mean = mean;
    this.stdev = stdev;
    this.variance = variance;
    this.max = max;
    this.min = min;
    this.sum = sum;
    this.sumOfLogs = sumOfLogs;
    this.sumOfSquares = sumOfSquares;
    this.geometricMean = geometricMean;
    this.skewness = skewness;
    this.kurtosis = kurtosis;
  }

  @Override
  public String toString() {
    // Shows only count, mean, stdev, min and max. The other seven statistics are left out to keep
    // log lines short.
    return "ExtendedStatValue{count=" + count + ", mean=" + mean + ", stdev=" + stdev + ", min=" + min + ", max=" + max + "}";
  }
}
