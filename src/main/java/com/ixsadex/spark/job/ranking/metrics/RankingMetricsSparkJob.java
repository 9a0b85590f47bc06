/*
 * Runs one ranking-metrics computation as a Spark job. The constructor stores the ground-truth
 * collection, the collection and pipeline pairs to score, the output collection and a ZooKeeper
 * connection. run forwards these, with the run id and config, to RankingMetrics.runLoadSave. The
 * result carries only the ground-truth query count, as an extra property.
 */
package com.ixsadex.spark.job.ranking.metrics;

import com.ixsadex.apollo.spark.SparkJobResult;
import com.ixsadex.spark.ZKConnection;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.config.RankingMetricsSparkJobConfig;
import com.ixsadex.spark.ml.recommenders.SolrCollection;

import java.util.List;

import org.apache.spark.api.java.JavaSparkContext;

public class RankingMetricsSparkJob extends SparkJob<RankingMetricsSparkJobConfig> {

  private final SolrCollection groundTruthInputCollection;
  private final SolrCollection experimentalInputCollection;
  private final SolrCollection outputCollection;
  private final ZKConnection zkConnection;
  /**
   * One entry per listed pipeline or per experiment variant, as built by
   * RankingMetricsSparkJobBuilder.
   */
  private final List<CollectionAndPipeline> collectionAndPipelines;

  public RankingMetricsSparkJob(String jobId,
                                RankingMetricsSparkJobConfig jobConfig,
                                SolrCollection groundTruthInputCollection,
                                SolrCollection experimentalInputCollection,
                                List<CollectionAndPipeline> collectionAndPipelines,
                                SolrCollection outputCollection,
                                ZKConnection zkConnection) {
    super(jobId, jobConfig);

    this.groundTruthInputCollection = groundTruthInputCollection;
    this.experimentalInputCollection = experimentalInputCollection;
    this.collectionAndPipelines = collectionAndPipelines;
    this.outputCollection = outputCollection;
    this.zkConnection = zkConnection;
  }


  @Override
  public SparkJobResult run(JavaSparkContext sparkContext) {

    // The run id comes before the config here, the reverse of the constructor and of
    // GroundTruthSparkJob's call.
    RankingMetricsJobOutput output = RankingMetrics.runLoadSave(sparkContext.sc(),
        jobRunId,
        jobConfig,
        groundTruthInputCollection,
        collectionAndPipelines,
        outputCollection,
        zkConnection);

    // Null takes the slot where GroundTruthSparkJob passes its docs. The query count from
    // runLoadSave is attached below under "groundTruthQueries".
    SparkJobResult result = new SparkJobResult(jobConfig.getId(), jobRunId, null);

    result.addAdditionalProperty("groundTruthQueries", output.groundTruthQueryCount());

    return result;
  }
}
