/*
 * Models a query-relevance experiment metric that is read from JSON and expands into one or two
 * Spark jobs. The first job builds ground truth from the experiment's signals collection. The
 * second job computes ranking metrics against a ground-truth collection. Job ids are always
 * produced in a fixed order, ground truth first and ranking second. The job-config, scheduling and
 * run-on-stop methods all depend on that index order. When a custom ground-truth collection is
 * configured, the ground-truth job is left out, and the ranking job reads the custom collection
 * instead of the derived staging collection.
 */
package com.ixsadex.apollo.common.models.experiment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.common.models.JobScheduleInterval;
import com.ixsadex.apollo.common.models.jobs.config.IntervalTrigger;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.spark.SparkJobConfig;
import com.ixsadex.spark.job.config.GroundTruthSparkJobConfig;
import com.ixsadex.spark.job.config.RankingMetricsSparkJobConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonTypeName(RelevanceExperimentMetric.TYPE)
@Annotations.Schema(type = RelevanceExperimentMetric.TYPE, title = "Query Relevance", description = "Measures the relevance of query results")
public class RelevanceExperimentMetric extends ExperimentMetric {
  private static Logger log = LoggerFactory.getLogger(RelevanceExperimentMetric.class);

  public static final String TYPE = "relevance";


  /**
   * JSON and schema key for the optional custom collection; when it is absent, ground truth is
   * computed by a separate job.
   */
  public static final String SPECIFY_CUSTOM_GROUND_TRUTH_COLLECTION = "customGroundTruthCollection";
  @Annotations.SchemaProperty(name = SPECIFY_CUSTOM_GROUND_TRUTH_COLLECTION, title = "Specify custom ground truth collection", description = "Choose this option to use your own ground truth dataset instead of the system default", required = false)
  @JsonProperty(SPECIFY_CUSTOM_GROUND_TRUTH_COLLECTION)
  private final CustomGroundTruthCollection customGroundTruthCollection;

  public static final String DEFAULT_PROFILE_ID = "defaultProfile";
  /**
   * Required profile id, passed unchanged into the ranking job's experiment config.
   */
  @Annotations.SchemaProperty(name = DEFAULT_PROFILE_ID, title = "Default Query Profile", description = "Default query profile to use if collection or pipeline are not explicitly set on the variant",
      required = true)
  @JsonProperty(DEFAULT_PROFILE_ID)
  private final String defaultProfileId;

  @JsonCreator
  public RelevanceExperimentMetric(@JsonProperty("name") String name,
                                   @JsonProperty("description") String description,
                                   @JsonProperty("jobId") String jobId,
                                   @JsonProperty("primary") Boolean primary,
                                   @JsonProperty(SPECIFY_CUSTOM_GROUND_TRUTH_COLLECTION)CustomGroundTruthCollection customGroundTruthCollection,
                                   @JsonProperty(DEFAULT_PROFILE_ID) String defaultProfileId) {
    // The fourth superclass argument is the constant false whatever the JSON holds; primary may
    // arrive as null because it is a Boolean.
    super(name, description, jobId, false, primary);
    this.customGroundTruthCollection = customGroundTruthCollection;
    this.defaultProfileId = defaultProfileId;
  }

  @JsonProperty(SPECIFY_CUSTOM_GROUND_TRUTH_COLLECTION)
  public CustomGroundTruthCollection getCustomGroundTruthCollection() {
    return customGroundTruthCollection;
  }

  @JsonProperty(DEFAULT_PROFILE_ID)
  public String getDefaultProfileId() {
    return defaultProfileId;
  }

  /**
   * Wrapper for a user-supplied collection name. A non-null wrapper whose name is null still
   * suppresses the ground-truth job, but then the ranking job falls back to the derived staging
   * collection.
   */
  public static class CustomGroundTruthCollection {
    @Annotations.SchemaProperty(title = "Specify own ground truth collection", required = true)
    private String groundTruthCollection;

    @JsonCreator
    public CustomGroundTruthCollection(@JsonProperty("groundTruthCollection") String groundTruthCollection) {
      this.groundTruthCollection = groundTruthCollection;
    }

    @JsonProperty("groundTruthCollection")
    public String getGroundTruthCollection() {
      return groundTruthCollection;
    }
  }

  @Override
  public List<String> getSparkJobIds(Experiment experiment) {
    // Index 0 is the ground-truth id and index 1 the ranking id, and both are built even when no
    // ground-truth job is created; e.g. experiment "exp1" and metric "rel" give sanitized forms of
    // "exp1-groundTruth-rel" and "exp1-rankingMetrics-rel".
    List<String> ids = new ArrayList<>(2);
    ids.add(SparkJobConfig.sanitizeJobId(experiment.getId()+ "-groundTruth-" + this.getName()));
    ids.add(SparkJobConfig.sanitizeJobId(experiment.getId()+ "-rankingMetrics-" + this.getName()));
    return ids;
  }

  @Override
  public List<SparkJobConfig> getSparkJobConfigs(Experiment experiment) {
    List<String> ids = getSparkJobIds(experiment);
    // All three collection names come from suffixing the base; e.g. base "shop" gives
    // "shop_signals", "shop_query_rewrite_staging" and "shop_job_reports".
    String baseCollection = experiment.getBaseSignalsCollection();
    String signalsCollection = baseCollection + "_signals";
    String groundTruthCollection = baseCollection + "_query_rewrite_staging";
    String jobReportsCollection = baseCollection + "_job_reports";

    // Stays null when a custom collection is set, which later decides between a one-element and a
    // two-element result.
    GroundTruthSparkJobConfig groundTruthSparkJobConfig = null;
    // compute ground truth only when the custom one is not given.
    if (customGroundTruthCollection == null) {
      String id = ids.get(0);
      groundTruthSparkJobConfig = new GroundTruthSparkJobConfig(id, signalsCollection, null,
          "id","fusion_query_id", Collections.EMPTY_MAP, Collections.EMPTY_MAP,
          Collections.emptyList(), Integer.valueOf("100"));
    }

    String rankingConfigId = ids.get(1);
    // Overrides the derived staging name only when both the wrapper and its name are non-null.
    if (customGroundTruthCollection != null && customGroundTruthCollection.groundTruthCollection != null) {
      groundTruthCollection = customGroundTruthCollection.groundTruthCollection;
    }
    // The ranking job reads ground truth with the field names "query", "docId" and "weight", tags
    // results with the experiment id and metric name, and writes to the job-reports collection.
    RankingMetricsSparkJobConfig rankingMetricsSparkJobConfig = new RankingMetricsSparkJobConfig(rankingConfigId,
        new RankingMetricsSparkJobConfig.GroundTruthConfig(groundTruthCollection,
            RankingMetricsSparkJobConfig.GroundTruthConfig.DEFAULT_FILTER_QUERIES_LIST,
            "query", "docId", "weight"),
        new RankingMetricsSparkJobConfig.RankingExperimentConfig(null, null,
            "id", defaultProfileId, experiment.getId(), getName()),
        jobReportsCollection, Integer.valueOf("10"), Boolean.valueOf("true"));

    // Order is ground truth then ranking; either returned list is fixed-size, so callers cannot
    // add to it.
    if (groundTruthSparkJobConfig != null) return Arrays.asList(groundTruthSparkJobConfig, rankingMetricsSparkJobConfig);
    return Collections.singletonList(rankingMetricsSparkJobConfig);
  }

  @Override
  public JobScheduleInterval getJobSchedule(String id, Experiment experiment) {
    // Only the ground-truth id repeats monthly; any other id, including one not produced by this
    // metric, repeats daily. A null id throws NullPointerException.
    if (id.equals(getSparkJobIds(experiment).get(0))) { // Ground Truth
      return new JobScheduleInterval(1, IntervalTrigger.RepeatUnit.MONTH);
    } else {
      return new JobScheduleInterval(1, IntervalTrigger.RepeatUnit.DAY);
    }
  }

  @Override
  public boolean runJobOnStop(String id, Experiment experiment) {
    // True for every id except the ground-truth id, so only the ranking job runs when the
    // experiment stops.
    return !id.equals(getSparkJobIds(experiment).get(0));
  }
}
