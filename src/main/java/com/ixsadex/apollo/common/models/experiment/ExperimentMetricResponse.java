/*
 * Holds the outcome of one metrics run as a Jackson-mapped value: the experiment's date range, the
 * date range of the data read, a run id, request totals, an overall confidence and a list of
 * per-variant results. Each variant result carries its request counts and a list of named metric
 * results. Each metric result carries a time series of timestamp and value pairs plus probability,
 * p-value and confidence figures. Every field is final and is set only by its annotated
 * constructor, and each getter repeats its field's JSON key, so reading and writing use the same
 * names.
 */
package com.ixsadex.apollo.common.models.experiment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ExperimentMetricResponse {

  /**
   * The experiment range (experimentStartDate, experimentEndDate) is separate from the data range
   * (dataStartDate, dataEndDate) declared below; ExperimentHistoryEntry reads only the experiment
   * pair.
   */
  private static final String EXPERIMENT_START_DATE = "experimentStartDate";
  @JsonProperty(EXPERIMENT_START_DATE)
  private final Date experimentStart;

  private static final String EXPERIMENT_END_DATE = "experimentEndDate";
  @JsonProperty(EXPERIMENT_END_DATE)
  private final Date experimentEnd;

  private static final String START_TIMESTAMP_FIELD = "dataStartDate";
  @JsonProperty(START_TIMESTAMP_FIELD)
  private final Date start;

  private static final String END_TIMESTAMP_FIELD = "dataEndDate";
  @JsonProperty(END_TIMESTAMP_FIELD)
  private final Date end;

  private static final String RUN_ID = "runId";
  @JsonProperty(RUN_ID)
  private final String runId;

  /**
   * Two request counts are kept, a total and the count in the experiment; both are boxed Long, so
   * a key missing from the input deserializes to null rather than zero.
   */
  private static final String TOTAL_REQUESTS = "totalRequests";
  @JsonProperty(TOTAL_REQUESTS)
  private final Long totalRequests;
  
  private static final String TOTAL_REQUESTS_IN_EXPERIMENT = "requestsInExperiment";
  @JsonProperty(TOTAL_REQUESTS_IN_EXPERIMENT)
  private final Long totalRequestsInExperiment;

  private static final String CONFIDENCE = "confidence";
  @JsonProperty(CONFIDENCE)
  private final Double confidence;

  /**
   * Holds the very list reference passed to the constructor, which may be null, whereas each
   * variant's own metric list is copied and never null.
   */
  private static final String RESULTS_FIELD = "results";
  @Annotations.SchemaProperty(name = RESULTS_FIELD, title = "Results")
  @JsonProperty(RESULTS_FIELD)
  private final List<ExperimentMetricVariantResult> variantResults;

  /**
   * Jackson binds each argument by its JSON key, so argument order need not match field order; any
   * key absent from the input arrives as null.
   */
  @JsonCreator
  public ExperimentMetricResponse(@JsonProperty(EXPERIMENT_START_DATE) Date experimentStart,
                                  @JsonProperty(EXPERIMENT_END_DATE) Date experimentEnd,
                                  @JsonProperty(START_TIMESTAMP_FIELD) Date start,
                                  @JsonProperty(END_TIMESTAMP_FIELD) Date end,
                                  @JsonProperty(RUN_ID) String runId,
                                  @JsonProperty(TOTAL_REQUESTS) Long totalRequests,
                                  @JsonProperty(TOTAL_REQUESTS_IN_EXPERIMENT) Long totalRequestsInExperiment,
                                  @JsonProperty(CONFIDENCE) Double confidence,
                                  @JsonProperty(RESULTS_FIELD) List<ExperimentMetricVariantResult> variantResults) {
    this.experimentStart = experimentStart;
    this.experimentEnd = experimentEnd;
    this.start = start;
    this.end = end;
    this.runId = runId;
    this.confidence = confidence;
    this.totalRequests = totalRequests;
    this.totalRequestsInExperiment = totalRequestsInExperiment;
    this.variantResults = variantResults;
  }

  @JsonProperty(EXPERIMENT_START_DATE)
  public Date getExperimentStart() {
    return experimentStart;
  }

  @JsonProperty(EXPERIMENT_END_DATE)
  public Date getExperimentEnd() { return experimentEnd; }


  @JsonProperty(RUN_ID)
  public String getRunId() {
    return runId;
  }

  @JsonProperty(START_TIMESTAMP_FIELD)
  public Date getStart() {
    return start;
  }

  @JsonProperty(END_TIMESTAMP_FIELD)
  public Date getEnd() {
    return end;
  }

  @JsonProperty(TOTAL_REQUESTS)
  public Long getTotalRequests() {
    return totalRequests;
  }
  
  @JsonProperty(TOTAL_REQUESTS_IN_EXPERIMENT)
  public Long getTotalRequestsInExperiment() { return totalRequestsInExperiment; }
  
  @JsonProperty(CONFIDENCE)
  public Double getConfidence() { return confidence; }

  @JsonProperty(RESULTS_FIELD)
  public List<ExperimentMetricVariantResult> getVariantResults() {
    return variantResults;
  }

  /**
   * One point of a metric's time series: a timestamp with its value, either of which may be null.
   */
  public static class DateAndValue {

    private static final String TIMESTAMP_FIELD = "timestamp";
    private static final String VALUE_FIELD = "value";

    @JsonProperty(TIMESTAMP_FIELD)
    private final Date timestamp;
    @JsonProperty(VALUE_FIELD)
    private final Double value;

    @JsonCreator
    public DateAndValue(@JsonProperty(TIMESTAMP_FIELD) Date timestamp, @JsonProperty(VALUE_FIELD) Double value) {
      this.timestamp = timestamp;
      this.value = value;
    }

    @JsonProperty(TIMESTAMP_FIELD)
    public Date getTimestamp() {
      return timestamp;
    }

    @JsonProperty(VALUE_FIELD)
    public Double getValue() {
      return value;
    }

    /**
     * Two points are equal when timestamp and value both match, with null matching only null;
     * Double.equals compares bit patterns, so 0.0 and -0.0 differ and NaN equals NaN.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (!(o instanceof DateAndValue))
        return false;

      DateAndValue that = (DateAndValue) o;

      if (timestamp != null ? !timestamp.equals(that.timestamp) : that.timestamp != null)
        return false;
      return value != null ? value.equals(that.value) : that.value == null;

    }

    /**
     * The hash is 31 times the timestamp hash plus the value hash, each null counting as 0; a null
     * timestamp, for example, leaves just the value's hash, so equal points hash alike.
     */
    @Override
    public int hashCode() {
      int result = timestamp != null ? timestamp.hashCode() : 0;
      result = 31 * result + (value != null ? value.hashCode() : 0);
      return result;
    }

    /**
     * Prints as {timestamp = value}, with a null shown as the text null.
     */
    @Override
    public String toString() {
      return "{" +
          timestamp +
          " = " +
          value +
          '}';
    }
  }

  /**
   * Results for one named metric within a variant: its time series plus comparison figures.
   */
  public static class ExperimentMetricResult {

    private static final String NAME_FIELD = "name";
    @Annotations.SchemaProperty(name = NAME_FIELD, title = "Name")
    @JsonProperty(NAME_FIELD)
    private final String name;

    private static final String VALUE_FIELD = "values";
    @Annotations.SchemaProperty(name = VALUE_FIELD, title = "Values")
    @JsonProperty(VALUE_FIELD)
    private final List<DateAndValue> values;

    private static final String PROBABILITY_OF_BEATING_FIELD = "probabilityOfBeating";
    @Annotations.SchemaProperty(name = PROBABILITY_OF_BEATING_FIELD, title = "Probability of Beating")
    @JsonProperty(PROBABILITY_OF_BEATING_FIELD)
    private final Double probabilityOfBeating;

    private static final String P_FIELD = "p";
    @Annotations.SchemaProperty(name = P_FIELD, title = "P-Value")
    @JsonProperty(P_FIELD)
    private final Double p;

    /**
     * Reuses the outer class's CONFIDENCE key, so confidence is serialized under the same name at
     * both levels.
     */
    @JsonProperty(CONFIDENCE)
    private final Double confidence;

    @JsonCreator
    public ExperimentMetricResult(@JsonProperty(NAME_FIELD) String name,
                                  @JsonProperty(VALUE_FIELD) List<DateAndValue> values,
                                  @JsonProperty(PROBABILITY_OF_BEATING_FIELD) Double probabilityOfBeating, 
                                  @JsonProperty(P_FIELD) Double p,
                                  @JsonProperty(CONFIDENCE) Double confidence) {
      this.name = name;
      this.values = values;
      this.probabilityOfBeating = probabilityOfBeating;
      this.p = p;
      this.confidence = confidence;
    }

    @JsonProperty(NAME_FIELD)
    public String getName() {
      return name;
    }

    @JsonProperty(VALUE_FIELD)
    public List<DateAndValue> getValues() {
      return values;
    }

    @JsonProperty(PROBABILITY_OF_BEATING_FIELD)
    public Double getProbabilityOfBeating() {
      return probabilityOfBeating;
    }
    
    @JsonProperty(P_FIELD)
    public Double getP() {
      return p;
    }

    @JsonProperty(CONFIDENCE)
    public Double getConfidence() {
      return confidence;
    }
    
    /**
     * Only name and values decide equality; probabilityOfBeating, p and confidence affect neither
     * equals, hashCode nor toString, so two results differing only in those compare equal.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (!(o instanceof ExperimentMetricResult))
        return false;

      ExperimentMetricResult that = (ExperimentMetricResult) o;

      if (name != null ? !name.equals(that.name) : that.name != null)
        return false;
      return values != null ? values.equals(that.values) : that.values == null;

    }

    /**
     * Combines name and values with the 31 multiplier, in the same order equals checks them.
     */
    @Override
    public int hashCode() {
      int result = name != null ? name.hashCode() : 0;
      result = 31 * result + (values != null ? values.hashCode() : 0);
      return result;
    }

    @Override
    public String toString() {
      return "ExperimentMetricResult{" +
          "name='" + name + '\'' +
          ", values=" + values +
          '}';
    }
  }

  /**
   * One variant's share of a run: its name, its metric results, its request count and its
   * percentage of requests.
   */
  public static class ExperimentMetricVariantResult {

    private static final String VARIANT_FIELD = "variantName";
    @Annotations.SchemaProperty(name = VARIANT_FIELD, title = "Variant Name")
    @JsonProperty(VARIANT_FIELD)
    private final String variantName;

    private static final String METRIC_RESULTS_FIELD = "results";
    @Annotations.SchemaProperty(name = METRIC_RESULTS_FIELD, title = "Metric Results")
    @JsonProperty(METRIC_RESULTS_FIELD)
    private final List<ExperimentMetricResult> results;

    private static final String REQUESTS_FIELD = "requests";
    @JsonProperty(REQUESTS_FIELD)
    private final Long requests;

    private static final String PERCENT_REQUESTS = "percentRequests";
    @JsonProperty(PERCENT_REQUESTS)
    private final Double percentRequests;

    /**
     * Copying into an ImmutableList detaches the stored list from the caller's list and makes it
     * unmodifiable, and Guava's copy throws NullPointerException on any null element. A null list
     * becomes an empty list, so results is never null after construction and getResults never
     * returns null.
     */
    @JsonCreator
    public ExperimentMetricVariantResult(@JsonProperty(VARIANT_FIELD) String variantName,
                                         @JsonProperty(METRIC_RESULTS_FIELD) List<ExperimentMetricResult> results,
                                         @JsonProperty(REQUESTS_FIELD) Long requests, @JsonProperty(PERCENT_REQUESTS) Double percentRequests) {
      this.variantName = variantName;
      this.requests = requests;
      this.percentRequests = percentRequests;
      if (results != null) {
        this.results = ImmutableList.copyOf(results);
      } else {
        this.results = Collections.emptyList();
      }
    }

    @JsonProperty(VARIANT_FIELD)
    public String getVariantName() {
      return variantName;
    }

    @JsonProperty(METRIC_RESULTS_FIELD)
    public List<ExperimentMetricResult> getResults() {
      return results;
    }

    @JsonProperty(REQUESTS_FIELD)
    public Long getRequests() {
      return requests;
    }

    @JsonProperty(PERCENT_REQUESTS)
    public Double getPercentRequests() {
      return percentRequests;
    }

    /**
     * Only variantName and results decide equality, here and in hashCode; requests and
     * percentRequests are ignored. The null branch for results never fires, because the
     * constructor never stores null.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (!(o instanceof ExperimentMetricVariantResult))
        return false;

      ExperimentMetricVariantResult that = (ExperimentMetricVariantResult) o;

      if (variantName != null ? !variantName.equals(that.variantName) : that.variantName != null)
        return false;
      return results != null ? results.equals(that.results) : that.results == null;

    }

    @Override
    public int hashCode() {
      int result = variantName != null ? variantName.hashCode() : 0;
      result = 31 * result + (results != null ? results.hashCode() : 0);
      return result;
    }

    @Override
    public String toString() {
      return "ExperimentMetricVariantResult{" +
          "variantName='" + variantName + '\'' +
          ", results=" + results +
          '}';
    }
  }
}
