/*
 * Defines the "sql" metric, whose SQL comes from the configuration instead of a built-in template.
 * That SQL is passed unchanged as the query of a single SQL job config for each experiment, with
 * the notes falling back to a default text.
 */
package com.ixsadex.apollo.common.models.experiment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.spark.SparkJobConfig;
import com.ixsadex.spark.job.config.ExperimentSQLJobConfig;

import java.util.Collections;
import java.util.List;

@JsonTypeName(CustomSqlExperimentMetric.TYPE)
@Annotations.Schema(type = CustomSqlExperimentMetric.TYPE, title = "Custom SQL", description = "Define a custom metric using SQL")
public class CustomSqlExperimentMetric extends ExperimentMetric {

  public static final String TYPE = "sql";
  /**
   * Equal to TYPE in value, but used as the JSON property name of the SQL text.
   */
  public static final String SQL = "sql";

  @JsonProperty(SQL)
  @Annotations.SchemaProperty(name = SQL,
      title = "SQL",
      description = "Custom SQL to execute in Spark. You may use ${inputCollection} as a placeholder for the input collection.",
      required = true)
  private final String sql;

  @JsonCreator
  public CustomSqlExperimentMetric(@JsonProperty("name") String name,
                                   @JsonProperty("description") String description,
                                   @JsonProperty("jobId") String jobId,
                                   @JsonProperty("primary") Boolean primary,
                                   @JsonProperty(SQL) String sql) {
    // Passes false for the fourth base argument, where the template-based metrics pass true.
    super(name, description, jobId, false, primary);
    // The constructor does not check the SQL; only the schema marks it as required.
    this.sql = sql;
  }

  @JsonProperty(SQL)
  public String getSQL() {
    return sql;
  }

  @JsonIgnore
  public String getNotes() {
    String descr = getDescription();
    // Null and empty descriptions both get the generic text.
    if (descr == null || descr.isEmpty()) {
      descr = "Computes a custom metric using a SQL aggregation for each variant in an experiment.";
    }
    return descr;
  }

  @Override
  public List<SparkJobConfig> getSparkJobConfigs(Experiment experiment) {
    // The configured SQL goes to the job as given, and the SQL property's schema description says
    // it may contain ${inputCollection}; the first job id must exist.
    String id = getSparkJobIds(experiment).get(0);
    ExperimentSQLJobConfig experimentSQLJobConfig = new ExperimentSQLJobConfig(id, experiment.getId(), getName(), sql, experiment, getNotes());
    return Collections.singletonList(experimentSQLJobConfig);
  }
}
