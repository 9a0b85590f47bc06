/*
 * Holds the settings of a SQL job that an experiment creates to compute one objective: the
 * experiment's id, the objective name, the SQL text, the experiment object and optional notes.
 * Jackson builds it through the annotated constructor and writes it through the getters, both
 * keyed by the same name constants, so each JSON key stays identical on read and write. equals,
 * hashCode and toString extend the superclass versions with these five fields.
 */
package com.ixsadex.spark.job.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.common.models.experiment.Experiment;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.spark.SparkJobConfig;

/**
 * Experiment job based on SQL
 */
@Annotations.Schema(
    type = "experiment_sql",
    title = "SQL-Based Experiment Metric",
    description = "This job is created by an experiment in order to calculate an objective"
)
@JsonTypeName(ExperimentSQLJobConfig.TYPE)
public class ExperimentSQLJobConfig extends SparkJobConfig {
  /**
   * Matches the literal schema type in the class annotation; the two are separate literals, so
   * both must change together.
   */
  public static final String TYPE = "experiment_sql";

  private static final String EXPERIMENT_ID_FIELD = "experimentId";
  @SchemaProperty(
      name = EXPERIMENT_ID_FIELD,
      title = "Experiment ID",
      hints = "readonly"
  )
  @JsonProperty(EXPERIMENT_ID_FIELD)
  final String experimentId;

  private static final String METRIC_NAME = "metricName";
  @SchemaProperty(
      name = METRIC_NAME,
      title = "Objective name",
      hints = "readonly"
  )
  @JsonProperty(METRIC_NAME)
  final String metricName;

  private static final String NOTES = "notes";
  @SchemaProperty(
      name = NOTES,
      title = "Notes",
      description = "A short description about this job.",
      hints = "lengthy"
  )
  @JsonProperty(NOTES)
  final String notes;

  private static final String SQL_FIELD = "sql";
  @SchemaProperty(
      name = SQL_FIELD,
      title = "SQL",
      hints = "readonly"
  )
  @JsonProperty(SQL_FIELD)
  final String sql;

  /**
   * The only public name constant, so other code can refer to the experiment property by name; the
   * schema hint hides it from the form.
   */
  public static final String EXPERIMENT_FIELD = "experiment";
  @SchemaProperty(
      name = EXPERIMENT_FIELD,
      title = "Experiment",
      hints = "hidden"
  )
  @JsonProperty(EXPERIMENT_FIELD)
  final Experiment experiment;

  /**
   * Stores the arguments as given, with no null checks, so every field may be null.
   */
  @JsonCreator
  public ExperimentSQLJobConfig(@JsonProperty("id") String id,
                                @JsonProperty(EXPERIMENT_ID_FIELD) String experimentId,
                                @JsonProperty(METRIC_NAME) String metricName,
                                @JsonProperty(SQL_FIELD) String sql,
                                @JsonProperty(EXPERIMENT_FIELD) Experiment experiment,
                                @JsonProperty(NOTES) String notes) {
    super(id);
    this.experimentId = experimentId;
    this.metricName = metricName;
    this.sql = sql;
    this.experiment = experiment;
    this.notes = notes;
  }

  @JsonProperty(EXPERIMENT_ID_FIELD)
  public String getExperimentId() {
    return experimentId;
  }

  @JsonProperty(SQL_FIELD)
  public String getSql() {
    return sql;
  }

  @JsonProperty(EXPERIMENT_FIELD)
  public Experiment getExperiment() {
    return experiment;
  }

  @JsonProperty(METRIC_NAME)
  public String getMetricName() {
    return metricName;
  }

  @JsonProperty(NOTES)
  public String getNotes() {
    return notes;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Using instanceof rather than a class comparison lets a subclass instance compare equal;
    // super.equals runs first, before the five fields are compared.
    if (!(o instanceof ExperimentSQLJobConfig)) return false;
    if (!super.equals(o)) return false;

    ExperimentSQLJobConfig that = (ExperimentSQLJobConfig) o;

    // Null-safe comparison: two nulls match and a single null fails, e.g. notes "a" against null
    // returns false.
    if (experimentId != null ? !experimentId.equals(that.experimentId) : that.experimentId != null) return false;
    if (notes != null ? !notes.equals(that.notes) : that.notes != null) return false;
    if (metricName != null ? !metricName.equals(that.metricName) : that.metricName != null) return false;
    if (sql != null ? !sql.equals(that.sql) : that.sql != null) return false;
    return experiment != null ? experiment.equals(that.experiment) : that.experiment == null;

  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields that equals compares, so equal objects get equal hashes; a null
    // field adds 0 after the multiply by 31.
    int result = super.hashCode();
    result = 31 * result + (experimentId != null ? experimentId.hashCode() : 0);
    result = 31 * result + (notes != null ? notes.hashCode() : 0);
    result = 31 * result + (metricName != null ? metricName.hashCode() : 0);
    result = 31 * result + (sql != null ? sql.hashCode() : 0);
    result = 31 * result + (experiment != null ? experiment.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    // Prints the full SQL text and the experiment's own toString, so the output can be long; id is
    // the field inherited from SparkJobConfig.
    return "ExperimentSQLJobConfig{" +
        "experimentId='" + experimentId + '\'' +
        ", metricName='" + metricName + '\'' +
        ", sql='" + sql + '\'' +
        ", experiment=" + experiment +
        ", notes='" + notes + '\'' +
        ", id='" + id + '\'' +
        '}';
  }
}
