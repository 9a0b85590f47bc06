package com.ixsadex.apollo.common.models;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A snapshot of the statistics of a series of values: count, moments, extremes and sums.
 */
public class ExtendedStatValue implements Serializable {
    private static final long serialVersionUID = 1L;

    public final long count;
    public final double mean;
    public final double stdev;
    public final double variance;
    public final double max;
    public final double min;
    public final double sum;
    public final double sumOfLogs;
    public final double sumOfSquares;
    public final double geometricMean;
    public final double skewness;
    public final double kurtosis;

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
        return "ExtendedStatValue{count=" + count + ", mean=" + mean + ", stdev=" + stdev + ", min=" + min + ", max=" + max + "}";
    }
}
