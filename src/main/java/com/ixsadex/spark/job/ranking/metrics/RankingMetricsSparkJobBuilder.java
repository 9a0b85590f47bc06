/*
 * Registered as ranking_metrics, this builder validates a ranking-metrics config and turns it into
 * a RankingMetricsSparkJob. It first checks that exactly one variant source is set: an experiment
 * id or a list of query pipelines. It then resolves the ground-truth collection and fetches the
 * experiment when an id is set. Next it works out a default collection and pipeline. From the
 * pipelines, or else from the experiment's variants, it builds the list of collection and pipeline
 * pairs. Finally it resolves the output collection and opens a ZooKeeper connection. Lookup and
 * fetch failures propagate as RESTError.
 */
package com.ixsadex.spark.job.ranking.metrics;

import com.ixsadex.apollo.Name;
import com.ixsadex.apollo.client.resources.ExperimentClientResource;
import com.ixsadex.apollo.client.resources.QueryProfileCRUDClientResource;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.QueryProfile;
import com.ixsadex.apollo.common.models.experiment.Experiment;
import com.ixsadex.apollo.common.models.experiment.ExperimentVariant;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.spark.FusionClient;
import com.ixsadex.spark.SparkUtil;
import com.ixsadex.spark.ZKConnection;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.SparkJobBuilder;
import com.ixsadex.spark.job.config.RankingMetricsSparkJobConfig;
import com.ixsadex.spark.ml.recommenders.SolrCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Name("ranking_metrics")
public class RankingMetricsSparkJobBuilder implements SparkJobBuilder<RankingMetricsSparkJobConfig> {
  private static final Logger log = LoggerFactory.getLogger(RankingMetricsSparkJobBuilder.class);

  private final SearchClusterComponent searchClusterComponent;
  private final CuratorConfiguration curatorConfiguration;
  private final ClientComponent clientComponent;


  @Inject
  public RankingMetricsSparkJobBuilder(SearchClusterComponent searchClusterComponent,
                                       CuratorConfiguration curatorConfiguration,
                                       ClientComponent clientComponent) {
    this.searchClusterComponent = searchClusterComponent;
    this.curatorConfiguration = curatorConfiguration;
    this.clientComponent = clientComponent;
  }


  @Override
  public SparkJob<RankingMetricsSparkJobConfig> buildSparkJob(String jobRunId, RankingMetricsSparkJobConfig config) throws RESTError {

    // Rejects a config that has neither an experiment id nor an input collection.
    if (config.getRankingExperimentConfig().getExperimentId() == null
        && config.getRankingExperimentConfig().getInputCollection() == null) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "Invalid Job config. Define experiment id or an input collection with query pipelines");
    }

    // Without an id, an empty pipeline list is rejected even when an input collection is set.
    // getQueryPipelines must be non-null here, since size() is called on it.
    if (config.getRankingExperimentConfig().getExperimentId() == null && config.getRankingExperimentConfig().getQueryPipelines().size() == 0) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "Invalid Job config. Define experiment id or an input collection with query pipelines");
    }

    // Setting both sources is rejected. So after these checks exactly one holds: no id with at
    // least one pipeline, or an id with no pipelines.
    if (config.getRankingExperimentConfig().getExperimentId() != null && config.getRankingExperimentConfig().getQueryPipelines().size() > 0) {
      throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "Invalid Job config. Define either queryPipelines or experimentId, but not both");
    }

    SolrCollection inputGroundTruthCollection = SparkUtil.getCollectionDetails(searchClusterComponent, config.getGroundTruthConfig().getInputCollection(), Optional.empty(), "inputCollection");

    // Null when no id is set. It is read only in the else branch below, which the checks above
    // reach only with an id present.
    Experiment experiment = getExperiment(config);

    // Needed in both branches: listed pipelines reuse its collection, and variants fall back to
    // its collection and pipeline.
    CollectionAndPipeline defaultCollectionAndPipeline = getDefaultCollectionAndPipeline(config);

    List<CollectionAndPipeline> collectionAndPipelines = new ArrayList<>();
    // Every pair here shares the default collection. For example, pipelines [a, b] give (default,
    // a) and (default, b).
    if (config.getRankingExperimentConfig().getQueryPipelines().size() > 0) {

      List<String> pipelineIds = config.getRankingExperimentConfig().getQueryPipelines();

      for (String pipelineId: pipelineIds) {
        collectionAndPipelines.add(new CollectionAndPipeline(defaultCollectionAndPipeline.collection(), pipelineId));
      }
    } else {
      // Each variant yields one pair, using its own collection and pipeline where set and the
      // defaults otherwise.
      for (ExperimentVariant experimentVariant: experiment.getVariants()) {
        SolrCollection c;
        if (experimentVariant.getCollectionName() != null) {
          c = SparkUtil.getCollectionDetails(searchClusterComponent, experimentVariant.getCollectionName(), Optional.empty());
        } else {
          c = defaultCollectionAndPipeline.collection();
        }

        String p;
        if (experimentVariant.getPipeline() != null) {
          p = experimentVariant.getPipeline();
        } else {
          // This default can be null when no default profile id is configured.
          p = defaultCollectionAndPipeline.pipelineId();
        }

        collectionAndPipelines.add(new CollectionAndPipeline(c, p));
      }
    }

    SolrCollection outputCollection = SparkUtil.getCollectionDetails(searchClusterComponent, config.getOutputCollection(), Optional.empty(), "outputCollection");

    ZKConnection zkConnection = FusionClient.getZKConnection(curatorConfiguration);
    RankingMetricsSparkJob rankingMetricsSparkJob = new RankingMetricsSparkJob(jobRunId,
        config,
        inputGroundTruthCollection,
        defaultCollectionAndPipeline.collection(),
        collectionAndPipelines,
        outputCollection,
        zkConnection);
    return rankingMetricsSparkJob;
  }


  /**
   * Fetches the experiment through the client with retries. With no id, it returns null and makes
   * no remote call.
   */
  private Experiment getExperiment(RankingMetricsSparkJobConfig config) throws RESTError {
    String experimentId = config.getRankingExperimentConfig().getExperimentId();
    Experiment experiment = null;
    if (experimentId != null) {
      experiment = clientComponent.getWithRetries(ExperimentClientResource.class, given -> given.getEntity(experimentId));
    }
    return experiment;
  }

  @Override
  public Class<RankingMetricsSparkJobConfig> getConfigClass() {
    return RankingMetricsSparkJobConfig.class;
  }


  /**
   * Starts from the experiment's input collection with a null pipeline. When a default query
   * profile id is set, the profile is fetched and its collection and pipeline replace both.
   */
  private CollectionAndPipeline getDefaultCollectionAndPipeline(RankingMetricsSparkJobConfig config) throws RESTError {
    SolrCollection defaultExperimentCollection = SparkUtil.getCollectionDetails(searchClusterComponent,
        config.getRankingExperimentConfig().getInputCollection(), Optional.empty(), "inputCollection");

    String defaultPipelineId = null;
    if (config.getRankingExperimentConfig().getDefaultProfileId() != null) {

      QueryProfile qp = clientComponent.getWithRetries(QueryProfileCRUDClientResource.class, given -> given.getEntity(config.getRankingExperimentConfig().getDefaultProfileId()));

      // Unlike the other lookups, this one passes "defaultProfile" in the Optional argument and
      // gives no trailing label.
      defaultExperimentCollection = SparkUtil.getCollectionDetails(searchClusterComponent, qp.getCollectionId(), Optional.of("defaultProfile"));

      defaultPipelineId = qp.getPipelineId();
    }

    return new CollectionAndPipeline(defaultExperimentCollection, defaultPipelineId);
  }
}
