/*
 * Holds the settings of one aggregation job and fills its defaults at construction, so only rows,
 * inputCollection and the definition (when an id is given) can stay null. Jackson builds it
 * through the @JsonCreator constructor and writes it back through the annotated getters under the
 * same property names, e.g. "definition" for the aggregation type. equals and hashCode cover the
 * superclass state plus definition, collection, rows, skip flag and read options, but not the two
 * times.
 */
package com.ixsadex.apollo.aggregation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.common.models.KeyValue;
import com.ixsadex.apollo.spark.SparkJobConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Spark job that runs one aggregation (its "definition") over an input collection. The job id
 * defaults to the definition's id; a missing aggregation time is "now", and a missing reference
 * time is the aggregation time.
 */
@JsonTypeName(AggregatorJobConfig.TYPE)
public class AggregatorJobConfig extends SparkJobConfig {
  public static final String TYPE = "aggregation";
  public static final int DEFAULT_ROWS = 10000;

  private final AggregationType aggregationType;
  private final String inputCollection;
  /**
   * Left null when absent; the constructor does not apply DEFAULT_ROWS.
   */
  private final Integer rows;
  private final Date aggregationTime;
  private final Date referenceTime;
  private final Boolean skipCheckEnabled;
  private final List<KeyValue> readOptions;

  @JsonCreator
  public AggregatorJobConfig(@JsonProperty("id") String id,
                             @JsonProperty("definition") AggregationType aggregationType,
                             @JsonProperty("inputCollection") String inputCollection,
                             @JsonProperty("rows") Integer rows,
                             @JsonProperty("aggregationTime") Date aggregationTime,
                             @JsonProperty("referenceTime") Date referenceTime,
                             @JsonProperty("skipCheckEnabled") Boolean skipCheckEnabled,
                             @JsonProperty("readOptions") List<KeyValue> readOptions) {
    // A null id takes the definition's id; if the definition is also null this throws
    // NullPointerException.
    super(id != null ? id : aggregationType.id, TYPE);
    this.aggregationType = aggregationType;
    this.inputCollection = inputCollection;
    this.rows = rows;
    // Defaults to the moment of construction, so two configs read from the same JSON without a
    // time get different times; they still compare equal because equals ignores the times.
    this.aggregationTime = aggregationTime != null ? aggregationTime : new Date();
    // Must run after the previous line: with neither time given, both fields end up as the same
    // Date instance.
    this.referenceTime = referenceTime != null ? referenceTime : this.aggregationTime;
    // A missing flag becomes FALSE, so the getter never returns null.
    this.skipCheckEnabled = skipCheckEnabled != null ? skipCheckEnabled : Boolean.FALSE;
    // Copied into a new mutable list, so later changes to the caller's list do not reach this
    // config; the getter returns this list itself, so changes through it do.
    this.readOptions = readOptions == null ? new ArrayList<>() : new ArrayList<>(readOptions);
  }

  @JsonProperty("definition")
  public AggregationType getAggregationType() {
    return aggregationType;
  }

  @JsonProperty("inputCollection")
  public String getInputCollection() {
    return inputCollection;
  }

  /** Rows per read request; null when not set (the job manager then sets DEFAULT_ROWS). */
  @JsonProperty("rows")
  public Integer getRows() {
    return rows;
  }

  @JsonProperty("aggregationTime")
  public Date getAggregationTime() {
    return aggregationTime;
  }

  @JsonProperty("referenceTime")
  public Date getReferenceTime() {
    return referenceTime;
  }

  /** When true, the job skips the check for new input since the last run. */
  @JsonProperty("skipCheckEnabled")
  public Boolean getSkipCheckEnabled() {
    return skipCheckEnabled;
  }

  /** Options for reading the input (e.g. Solr read options). */
  @JsonProperty("readOptions")
  public List<KeyValue> getReadOptions() {
    return readOptions;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // super.equals is checked too, so configs with different ids never compare equal.
    if (!(o instanceof AggregatorJobConfig) || !super.equals(o)) return false;
    AggregatorJobConfig that = (AggregatorJobConfig) o;
    // aggregationTime and referenceTime are left out, so configs differing only in their times
    // compare equal.
    return Objects.equals(aggregationType, that.aggregationType) && Objects.equals(inputCollection, that.inputCollection)
        && Objects.equals(rows, that.rows) && Objects.equals(skipCheckEnabled, that.skipCheckEnabled)
        && Objects.equals(readOptions, that.readOptions);
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, keeping the two consistent when the times differ.
    return Objects.hash(super.hashCode(), aggregationType, inputCollection, rows, skipCheckEnabled, readOptions);
  }

  @Override
  public String toString() {
    return "AggregatorJobConfig{id='" + getId() + "', definition=" + aggregationType + ", inputCollection='"
        + inputCollection + "', rows=" + rows + ", aggregationTime=" + aggregationTime + ", referenceTime="
        + referenceTime + ", skipCheckEnabled=" + skipCheckEnabled + ", readOptions=" + readOptions + "}";
  }
}
