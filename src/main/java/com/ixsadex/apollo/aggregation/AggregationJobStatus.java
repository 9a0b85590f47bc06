/*
 * Holds the status of one aggregation run as a Spark job, adding aggregation fields to the generic
 * fields kept by SparkJobStatus. Jackson builds an instance through the annotated constructor and
 * writes it back through the annotated getters, so each JSON key (such as "NOW" or
 * "aggregation_time") round-trips under the same name. Every field is final and set once in the
 * constructor, and toString adds these fields after the parent's text.
 */
package com.ixsadex.apollo.aggregation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.spark.SparkJobConfig;
import com.ixsadex.apollo.spark.SparkJobResult;
import com.ixsadex.apollo.spark.SparkJobStatus;

public class AggregationJobStatus extends SparkJobStatus {

  /**
   * The JSON names on a field, its constructor parameter and its getter must stay identical, or a
   * status written to JSON would not be read back into the same field.
   */
  @JsonProperty("aggregation_time_date")
  private final String aggregationTimeDate;
  private final AggregationType aggregation;
  @JsonProperty("output_collection")
  private final String outputCollection;
  /**
   * The run time is kept twice, as a number under "NOW" and as a string under "NOW_date"; the
   * constructor stores both as given and does not derive one from the other.
   */
  @JsonProperty("NOW")
  private final long now;
  @JsonProperty("NOW_date")
  private final String nowDate;
  private final String collection;
  /**
   * Like "NOW" and "NOW_date", the numeric and string forms of the aggregation time are separate
   * inputs that callers must keep consistent.
   */
  @JsonProperty("aggregation_time")
  private final long aggregationTime;
  @JsonProperty("compound_id")
  private final String compoundId;

  /**
   * The two long parameters are primitives, so with Jackson's default settings a JSON document
   * that lacks "NOW" or "aggregation_time" yields 0 for them rather than failing.
   */
  @JsonCreator
  public AggregationJobStatus(@JsonProperty("state") State state,
                              @JsonProperty("jobId") String jobId,
                              @JsonProperty("jobConfig") SparkJobConfig jobConfig,
                              @JsonProperty("hostname") String hostname,
                              @JsonProperty("result") SparkJobResult result,
                              @JsonProperty("aggregation") AggregationType aggregation,
                              @JsonProperty("output_collection") String outputCollection,
                              @JsonProperty("NOW") long now,
                              @JsonProperty("NOW_date") String nowDate,
                              @JsonProperty("aggregation_time") long aggregationTime,
                              @JsonProperty("aggregation_time_date") String aggregationTimeDate,
                              @JsonProperty("collection") String collection,
                              @JsonProperty("compound_id") String compoundId) {
    // The generic job fields go to SparkJobStatus first, since Java requires the super call before
    // any field assignment.
    super(state, jobId, jobConfig, hostname, result);
    this.aggregationTimeDate = aggregationTimeDate;
    this.aggregation = aggregation;
    this.outputCollection = outputCollection;
    this.now = now;
    this.nowDate = nowDate;
    this.collection = collection;
    this.aggregationTime = aggregationTime;
    this.compoundId = compoundId;
  }

  @JsonProperty("aggregation_time_date")
  public String getAggregationTimeDate() {
    return aggregationTimeDate;
  }

  @JsonProperty("aggregation")
  public AggregationType getAggregation() {
    return aggregation;
  }

  @JsonProperty("output_collection")
  public String getOutputCollection() {
    return outputCollection;
  }

  @JsonProperty("NOW")
  public long getNow() {
    return now;
  }

  @JsonProperty("NOW_date")
  public String getNowDate() {
    return nowDate;
  }

  @JsonProperty("collection")
  public String getCollection() {
    return collection;
  }

  @JsonProperty("aggregation_time")
  public long getAggregationTime() {
    return aggregationTime;
  }

  @JsonProperty("compound_id")
  public String getCompoundId() {
    return compoundId;
  }

  /**
   * The parent's text comes first and the aggregation fields follow in braces, so a log line shows
   * the job id and state before the aggregation details.
   */
  @Override
  public String toString() {
    return super.toString() + "{"
            + "aggregationTimeDate='" + aggregationTimeDate + '\'' +
            ", aggregation=" + aggregation +
            ", outputCollection='" + outputCollection + '\'' +
            ", now=" + now +
            ", nowDate='" + nowDate + '\'' +
            ", collection='" + collection + '\'' +
            ", aggregationTime=" + aggregationTime +
            ", compoundId='" + compoundId + '\'' +
            '}';
  }
}
