/*
 * Turns a configured response-time statistic into a Spark SQL query over variant_queries, grouped
 * by variant_id. The query is wrapped in a single SQL job config. The constructor normalizes the
 * statistic. getTemplate then picks one of four forms: a full aggregate call used verbatim,
 * percentile_N, median, or a bare function name applied to query_time.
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
import java.util.Locale;
import java.util.regex.Pattern;

@JsonTypeName(ResponseTimeExperimentMetric.TYPE)
@Annotations.Schema(
    type = ResponseTimeExperimentMetric.TYPE,
    title = "Response Time",
    description = "Computes a statistic (mean, median, percentile, min, max) for response time for each variant in an experiment."
)
public class ResponseTimeExperimentMetric extends FormatExperimentMetric {

  public static final String TYPE = "response-time";

  /**
   * Matches a whole call with a column plus at least one more argument, e.g.
   * "percentile(query_time, 0.9)"; such a stat is used as written.
   */
  private static final Pattern udafRegex = Pattern.compile("\\w+\\(\\s*\\w+(\\s*,\\s*[\\w.+-]+)+\\s*\\)");
  /**
   * A single run of word characters; any other stat that reached this check is rejected.
   */
  private static final Pattern udafNameRegex = Pattern.compile("\\w+");
  private static final String STAT = "stat";

  @Annotations.SchemaProperty(name = STAT, title = "Statistic", description = "Statistic to compute for response time; defaults to 'avg'; any UDAF supported by Spark is valid including: avg, mean, median, min, max, sum, stddev. For percentiles, use percentile_N where N is a value between 1 and 100.", defaultValue = "avg")
  @JsonProperty(STAT)
  private final String stat;

  @JsonCreator
  public ResponseTimeExperimentMetric(@JsonProperty("name") String name,
                                      @JsonProperty("description") String description,
                                      @JsonProperty("jobId") String jobId,
                                      @JsonProperty("primary") Boolean primary,
                                      @JsonProperty(STAT) String stat)
  {
    super(name, description, jobId, false, primary);
    // Null or blank input becomes "avg"; otherwise the stored value is trimmed, so later checks
    // never see surrounding spaces.
    this.stat = (stat == null || stat.trim().isEmpty()) ? "avg" : stat.trim();
  }

  @Override
  @JsonIgnore
  public String getTemplate() {
    String metric;
    if (udafRegex.matcher(stat).matches()) {
      metric = stat;
    } else {
      // e.g. "percentile_95" gives 95/100 = 0.95 and "percentile(query_time, 0.950000)";
      // Locale.ROOT keeps the decimal point, and a non-numeric suffix throws NumberFormatException
      // here.
      if (stat.toLowerCase().startsWith("percentile_")) {
        float pctilePct = Float.parseFloat(stat.substring("percentile_".length()));
        float tile = pctilePct / 100f;
        metric = String.format(Locale.ROOT, "percentile(query_time, %f)", tile);
      } else if ("median".equalsIgnoreCase(stat)) {
        metric = "percentile(query_time,0.5)";
      } else {
        // Validation happens when the template is built, not at construction, so a bad stat such
        // as "max(x)" only fails when jobs are configured; e.g. "max" yields "max(query_time)".
        if (!udafNameRegex.matcher(stat).matches()) {
          throw new IllegalArgumentException("Invalid statistic '" + stat + "' for response time metric");
        }
        metric = String.format("%s(query_time)", stat);
      }
    }
    // Each variant row carries the statistic as value and its query count as count.
    return "SELECT " + metric + " as value, variant_id, COUNT(1) as count FROM variant_queries GROUP BY variant_id";
  }

  @Override
  @JsonIgnore
  public String getNotes() {
    String descr = getDescription();
    // Falls back to fixed text when the description is null or empty.
    return (descr != null && !descr.isEmpty()) ? descr : "Computes a statistic (mean, median, percentile) for response time for each variant in an experiment.";
  }

  @Override
  public List<SparkJobConfig> getSparkJobConfigs(Experiment experiment) {
    // Uses the first id from getSparkJobIds and builds the SQL from getTemplate, so an invalid
    // stat throws here.
    return Collections.singletonList(
        new ExperimentSQLJobConfig(
            getSparkJobIds(experiment).get(0),
            experiment.getId(), this.getName(), this.getTemplate(), experiment, this.getNotes()
        ));
  }
}
