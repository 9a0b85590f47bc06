/*
 * Defines the mean reciprocal rank metric: a fixed SQL template that averages a per-click score
 * for each variant, descriptive notes, and one Spark SQL job configuration built from them. The
 * constructor always passes false for binary, so that flag is never taken from the input.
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

/**
 * Measures the mean reciprocal rank per variant using click position data in query signals.
 */
@JsonTypeName(MeanReciprocalRankExperimentMetric.TYPE)
@Annotations.Schema(type = MeanReciprocalRankExperimentMetric.TYPE, title = "Mean Reciprocal Rank",
    description = "Measures the mean reciprocal rank per variant using click position data in query signals.")
public class MeanReciprocalRankExperimentMetric extends FormatExperimentMetric {

  public static final String TYPE = "mrr";

  @JsonCreator
  public MeanReciprocalRankExperimentMetric(@JsonProperty("name") String name,
                                            @JsonProperty("description") String description,
                                            @JsonProperty("jobId") String jobId,
                                            @JsonProperty("primary") Boolean primary) {
    super(name, description, jobId, false, primary);
  }


  @Override
  @JsonIgnore
  public String getTemplate() {
    // Joins click rows from the ${inputCollection} placeholder to variant_queries on the query id.
    // Each click is scored with click_pos over the comma-split result doc ids and the query
    // offset. Per variant_id, the query returns the average score as value and the number of
    // clicks as count.
    return "WITH variant_mrr AS (SELECT c.fusion_query_id, c.doc_id, click_pos(split(q.query_doc_ids,','), c.doc_id, q.query_offset, true) as mrr, q.variant_id FROM ${inputCollection} c INNER JOIN variant_queries q ON (c.fusion_query_id = q.id) WHERE c.type='click') SELECT AVG(mrr) value, variant_id, COUNT(1) as count FROM variant_mrr GROUP BY variant_id";
  }

  @Override
  @JsonIgnore
  public String getNotes() {
    // Falls back to the built-in text when the description is null or empty.
    String descr = getDescription();
    return (descr != null && !descr.isEmpty()) ? descr : "Computes Mean Reciprocal Rank (MRR) for each variant in an experiment using click position data.";
  }

  @Override
  public List<SparkJobConfig> getSparkJobConfigs(Experiment experiment) {
    // Builds exactly one job config, using the first id from getSparkJobIds; if that list is
    // empty, get(0) throws IndexOutOfBoundsException.
    return Collections.singletonList(new ExperimentSQLJobConfig(getSparkJobIds(experiment).get(0), experiment.getId(), getName(), getTemplate(), experiment, getNotes()));
  }
}
