/*
 * Wraps one ground-truth generation run as a Spark job. The constructor stores a ZooKeeper
 * connection and two Solr collections. run passes them, with the config and run id, to
 * GenerateGroundTruth.runLoadSave, then packs the returned docs and queries into a SparkJobResult.
 */
package com.ixsadex.spark.job.ranking;

import com.ixsadex.apollo.spark.SparkJobResult;
import com.ixsadex.spark.ZKConnection;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.config.GroundTruthSparkJobConfig;
import com.ixsadex.spark.ml.recommenders.SolrCollection;

import org.apache.spark.api.java.JavaSparkContext;

public class GroundTruthSparkJob extends SparkJob<GroundTruthSparkJobConfig> {

  private final ZKConnection zkConnection;
  private final SolrCollection signalsCollection;
  private final SolrCollection signalsAggrCollection;

  public GroundTruthSparkJob(String jobId, GroundTruthSparkJobConfig jobConfig, ZKConnection zkConnection, SolrCollection signalsCollection, SolrCollection signalsAggrCollection) {
    super(jobId, jobConfig);

    this.zkConnection = zkConnection;
    this.signalsCollection = signalsCollection;
    this.signalsAggrCollection = signalsAggrCollection;
  }


  @Override
  public SparkJobResult run(JavaSparkContext sparkContext) {
    // The second collection fills the signalsAggrCollection slot; GroundTruthSparkJobBuilder puts
    // its query-rewrite staging collection there.
    GroundTruthJobOutput output = GenerateGroundTruth.runLoadSave(sparkContext.sc(), jobConfig, jobRunId, zkConnection, signalsCollection, signalsAggrCollection);

    SparkJobResult result = new SparkJobResult(jobConfig.getId(), jobRunId, output.groundTruthDocs());

    // The queries ride under the key "queries", next to the docs handed to the result constructor.
    result.addAdditionalProperty("queries", output.queries());

    return result;
  }
}
