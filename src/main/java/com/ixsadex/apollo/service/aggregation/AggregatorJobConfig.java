/*
 * Holds the settings of one Spark aggregation job: the aggregation definition, an input collection
 * name, a row count and two timestamps. Jackson builds it from JSON whose "definition" key carries
 * the AggregationType, and the definition's id becomes the SparkJobConfig id with type
 * "aggregation". Identity rests on the definition alone, so equals and hashCode treat two configs
 * for one definition as the same.
 */
package com.ixsadex.apollo.service.aggregation;

import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.spark.SparkJobConfig;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class AggregatorJobConfig extends SparkJobConfig {
  public static final String TYPE = "aggregation";

  private final AggregationType aggregationType;
  private final String inputCollection;
  private final int rows;
  private final Date aggregationTime;
  private final Date referenceTime;

  @JsonCreator
  public AggregatorJobConfig(@JsonProperty("definition") AggregationType aggregationType,
                             @JsonProperty("inputCollection") String inputCollection,
                             @JsonProperty("rows") int rows,
                             @JsonProperty("aggregationTime") Date aggregationTime,
                             @JsonProperty("referenceTime") Date referenceTime) {
    // The definition must be present: its id becomes the job id, so a null definition fails here
    // with a NullPointerException.
    super(aggregationType.id, TYPE);
    this.aggregationType = aggregationType;
    this.inputCollection = inputCollection;
    this.rows = rows;

    if (aggregationTime!=null)
      this.aggregationTime = aggregationTime;
    else
      this.aggregationTime = new Date();

    // A missing reference time follows the aggregation time, which may itself be the construction
    // moment; e.g. JSON with neither field leaves both fields pointing at the one Date created
    // here.
    if (referenceTime!=null)
      this.referenceTime = referenceTime;
    else
      this.referenceTime = this.aggregationTime;
  }


  @JsonProperty("definition")
  public AggregationType getAggregationType() {
    return aggregationType;
  }

  public String getInputCollection() {
    return inputCollection;
  }

  public int getRows() {
    return rows;
  }

  public Date getAggregationTime() {
    return aggregationTime;
  }

  public Date getReferenceTime() {
    return referenceTime;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof AggregatorJobConfig)) return false;

    AggregatorJobConfig that = (AggregatorJobConfig) o;

    // Only the definition is compared; configs that differ in inputCollection, rows or times are
    // still equal.
    if (aggregationType != null ? !aggregationType.equals(that.aggregationType) : that.aggregationType != null)
      return false;

    return true;
  }

  /**
   * Builds the map shape the constructor reads, e.g. {type: aggregation, definition: <given map>},
   * from a raw definition map.
   */
  public static Map<String, Object> fromAggregationType(Map<String, Object> aggTypeMap) {
    Map<String, Object> map = new HashMap<>();
    map.put("type", TYPE);
    map.put("definition", aggTypeMap);
    return map;
  }

  @Override
  public int hashCode() {
    return aggregationType != null ? aggregationType.hashCode() : 0;
  }

  @Override
  public String toString() {
    return super.toString() +
            "{aggregationType=" + aggregationType +
            ", inputCollection='" + inputCollection + '\'' +
            ", rows=" + rows +
            ", aggregationTime=" + aggregationTime +
            ", referenceTime=" + referenceTime +
            '}';
  }


}
