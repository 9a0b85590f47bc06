package com.ixsadex.apollo.common.models.experiment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.common.models.JobScheduleInterval;
import com.ixsadex.apollo.common.models.jobs.config.IntervalTrigger;
import com.ixsadex.apollo.spark.SparkJobConfig;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A metric an experiment measures for each variant, computed by Spark jobs. The JSON "type"
 * property is the subclass's JsonTypeName. The primary metric decides between variants; binary
 * metrics (rates of yes/no outcomes) allow Beta-distribution statistics.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class ExperimentMetric {
  private String name;
  private final String description;
  private String jobId;
  private final boolean binaryValue;
  private final Boolean primary;

  protected ExperimentMetric(String name, String description, String jobId, Boolean binaryValue, Boolean primary) {
    this.name = name;
    this.description = description;
    this.jobId = jobId;
    this.binaryValue = binaryValue != null && binaryValue;
    this.primary = primary != null && primary;
  }

  /** The JSON type name of a metric class, or its simple name if it has none. */
  public static String getType(Class<?> metricClass) {
    JsonTypeName typeName = metricClass.getAnnotation(JsonTypeName.class);
    return typeName != null ? typeName.value() : metricClass.getSimpleName();
  }

  @JsonProperty("type")
  public String getType() {
    return getType(getClass());
  }

  @JsonProperty("name")
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @JsonProperty("description")
  public String getDescription() {
    return description;
  }

  /** The Spark job computing this metric, once known. */
  @JsonProperty("jobId")
  public String getJobId() {
    return jobId;
  }

  public void setJobId(String jobId) {
    this.jobId = jobId;
  }

  @JsonProperty("binary")
  public boolean isBinaryValue() {
    return binaryValue;
  }

  @JsonProperty("primary")
  public Boolean getPrimary() {
    return primary;
  }

  @JsonIgnore
  public boolean isPrimary() {
    return primary != null && primary;
  }

  /** The Spark jobs that compute this metric for the experiment. */
  public abstract List<SparkJobConfig> getSparkJobConfigs(Experiment experiment);

  /** Ids of the Spark jobs of this metric: the configured job id, or one derived from experiment and metric name. */
  public List<String> getSparkJobIds(Experiment experiment) {
    if (jobId != null && !jobId.isEmpty()) {
      return Collections.singletonList(jobId);
    }
    return Collections.singletonList(SparkJobConfig.sanitizeJobId(experiment.getId() + "-" + getName()));
  }

  /** How often the given job of this metric runs while the experiment runs: hourly by default. */
  public JobScheduleInterval getJobSchedule(String id, Experiment experiment) {
    return new JobScheduleInterval(1, IntervalTrigger.RepeatUnit.HOUR);
  }

  /** Whether the given job runs once more when the experiment stops, for final numbers. */
  public boolean runJobOnStop(String id, Experiment experiment) {
    return true;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ExperimentMetric that = (ExperimentMetric) o;
    return binaryValue == that.binaryValue && Objects.equals(name, that.name)
        && Objects.equals(description, that.description) && Objects.equals(jobId, that.jobId)
        && Objects.equals(primary, that.primary);
  }

  @Override
  public int hashCode() {
    return Objects.hash(getType(), name, description, jobId, binaryValue, primary);
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{type='" + getType() + "', name='" + name + "', jobId='" + jobId
        + "', binary=" + binaryValue + ", primary=" + primary + "}";
  }
}
