/*
 * Registered under the name ground_truth, this builder makes one GroundTruthSparkJob per run. It
 * opens a ZooKeeper connection from the curator configuration and resolves the configured signals
 * collection. It then derives a staging collection name from that signals collection and resolves
 * it too. All three go to the job's constructor. A failed lookup surfaces as a RESTError thrown
 * out of buildSparkJob.
 */
package com.ixsadex.spark.job.ranking;

import com.ixsadex.apollo.Name;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.spark.FusionClient;
import com.ixsadex.spark.SparkUtil;
import com.ixsadex.spark.ZKConnection;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.SparkJobBuilder;
import com.ixsadex.spark.job.config.GroundTruthSparkJobConfig;
import com.ixsadex.spark.ml.recommenders.SolrCollection;

import java.util.Optional;

import javax.inject.Inject;

@Name("ground_truth")
public class GroundTruthSparkJobBuilder implements SparkJobBuilder<GroundTruthSparkJobConfig> {

  private final SearchClusterComponent searchClusterComponent;
  private final ConfigurationComponent configurationComponent;
  private final CuratorConfiguration curatorConfiguration;

  @Inject
  public GroundTruthSparkJobBuilder(SearchClusterComponent searchClusterComponent,
                                    ConfigurationComponent configurationComponent,
                                    CuratorConfiguration curatorConfiguration) {
    this.searchClusterComponent = searchClusterComponent;
    this.configurationComponent = configurationComponent;
    this.curatorConfiguration = curatorConfiguration;
  }

  @Override
  public SparkJob<GroundTruthSparkJobConfig> buildSparkJob(String jobRunId, GroundTruthSparkJobConfig config) throws RESTError {
    ZKConnection zkConnection = FusionClient.getZKConnection(curatorConfiguration);

    // The trailing "signalsCollection" label goes with the configured name; the staging lookup
    // below passes no such label.
    SolrCollection signals = SparkUtil.getCollectionDetails(searchClusterComponent, config.getSignalsCollection(), Optional.empty(), "signalsCollection");

    // The name is derived, not configured: the signals collection is mapped back to its main
    // collection and given a fixed suffix. For example, a main collection "products" gives
    // "products_query_rewrite_staging".
    SolrCollection outputCollection = SparkUtil.getCollectionDetails(searchClusterComponent, configurationComponent.getCollectionFromSignalsCollection(config.getSignalsCollection()) + "_query_rewrite_staging", Optional.empty());

    // The staging collection takes the job's signalsAggrCollection slot, so run passes it to
    // GenerateGroundTruth in that position.
    GroundTruthSparkJob groundTruthSparkJob = new GroundTruthSparkJob(jobRunId, config, zkConnection, signals, outputCollection);

    return groundTruthSparkJob;
  }

  @Override
  public Class<GroundTruthSparkJobConfig> getConfigClass() {
    return GroundTruthSparkJobConfig.class;
  }
}
