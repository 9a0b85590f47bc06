/*
 * Defines the "ctr" metric, which computes a click-through rate for each variant from click
 * signals using a fixed SQL template. The template joins click signals to their variant queries
 * and divides each variant's click count by its total query count. getSparkJobConfigs packages
 * that template and the notes into one SQL job config per experiment.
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

@JsonTypeName(ClickThroughRateExperimentMetric.TYPE)
@Annotations.Schema(type = ClickThroughRateExperimentMetric.TYPE,
    title="Click-Through Rate",
    description = "Measures the number of clicks per query since the beginning of the experiment")
public class ClickThroughRateExperimentMetric extends FormatExperimentMetric {

  public static final String TYPE = "ctr";

  @JsonCreator
  public ClickThroughRateExperimentMetric(@JsonProperty("name") String name,
                                          @JsonProperty("description") String description,
                                          @JsonProperty("jobId") String jobId,
                                          @JsonProperty("primary") Boolean primary) {
    // Passes true for the fourth base argument, where CustomSqlExperimentMetric passes false.
    super(name, description, jobId, true, primary);
  }

  @JsonIgnore
  @Override
  public String getTemplate() {
    // The case expression uses 1 as the divisor when a variant has no queries, so nothing is
    // divided by zero. For example, 30 clicks against 200 queries gives value 30/200 = 0.15, count
    // 30 and queries 200.
    return
        " SELECT (count(c.id)/(case when min(t.total_queries) > 0 then min(t.total_queries) else 1 end)) as value, count(c.id) as count,   min(t.total_queries) as queries, variant_id \n" +
            "  FROM ${inputCollection} c   LEFT JOIN variant_queries as q on (c.fusion_query_id = q.id) \n" +
            "  LEFT JOIN (select count(*) as total_queries, variant_id as vi from variant_queries group by variant_id) as t on (t.vi = q.variant_id) \n" +
            "  WHERE c.fusion_query_id IS NOT NULL AND c.type = 'click' \n" +
            "  group by variant_id";
  }

  @JsonIgnore
  @Override
  public String getNotes() {
    String descr = getDescription();
    // Null and empty descriptions both fall back to the fixed text.
    if (descr == null || descr.isEmpty()) {
      descr = "Computes the click through rate for each variant in an experiment using click signals.";
    }
    return descr;
  }

  @Override
  public List<SparkJobConfig> getSparkJobConfigs(Experiment experiment) {
    // Uses only the first job id, so the id list must not be empty or get(0) throws.
    String id = getSparkJobIds(experiment).get(0);
    ExperimentSQLJobConfig jobConfig = new ExperimentSQLJobConfig(id, experiment.getId(), getName(), getTemplate(), experiment, getNotes());
    return Collections.singletonList(jobConfig);
  }

}
