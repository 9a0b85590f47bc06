/*
 * Runs the ALS recommender on collections that a builder has already resolved, then reports what
 * it wrote. The constructor stores the training, model, output, personalization, similarity and
 * item-metadata collections and a ZooKeeper connection. `run` wraps each collection in
 * `Option.apply` and passes them with the job config to `ALSRecommender.runLoadSave`. It then
 * builds a `SparkJobResult` whose document count depends on which output collections the config
 * names. The chosen ALS parameters, both write counts and the RMSE are attached as extra
 * properties.
 */
package com.ixsadex.spark.job.recommender;

import com.ixsadex.apollo.spark.SparkJobResult;
import com.ixsadex.spark.ZKConnection;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.config.recommender.ALSRecommenderSparkJobConfig;
import com.ixsadex.spark.ml.recommenders.ALSParams;
import com.ixsadex.spark.ml.recommenders.ALSRecommender;
import com.ixsadex.spark.ml.recommenders.ALSResults;
import com.ixsadex.spark.ml.recommenders.SolrCollection;

import java.util.HashMap;
import java.util.Map;

import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SQLContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

/**
 * Recommender job that finds items liked by users from their event logs. Results from collaborative filtering are written to personalization collection.
 * If {@link ALSRecommenderSparkJobConfig#getOutputItemSimCollection()} is set, item similarities are also written to that collection.
 */
public class ALSRecommenderSparkJob extends SparkJob<ALSRecommenderSparkJobConfig> {
  private static final Logger LOG = LoggerFactory.getLogger(ALSRecommenderSparkJob.class);

  /**
   * Any of these collections may be null, because the builder's `getCollectionDetails` returns
   * null for a name that is not configured.
   */
  private final SolrCollection trainingCollection;
  private final SolrCollection modelCollection;
  private final SolrCollection outputRecsCollection;
  private final SolrCollection personalizationCollection;
  private final SolrCollection similarityCollection;
  private final SolrCollection itemMetadataCollection;
  private final ZKConnection zkConnection;

  public ALSRecommenderSparkJob(ZKConnection zkConnection, String jobId, ALSRecommenderSparkJobConfig jobConfig, SolrCollection trainingCollection, SolrCollection modelCollection, SolrCollection outputRecsCollection, SolrCollection personalizationCollection, SolrCollection similarityCollection, SolrCollection itemMetadataCollection) {
    super(jobId, jobConfig);
    this.trainingCollection = trainingCollection;
    this.modelCollection = modelCollection;
    this.outputRecsCollection = outputRecsCollection;
    this.personalizationCollection = personalizationCollection;
    this.similarityCollection = similarityCollection;
    this.itemMetadataCollection = itemMetadataCollection;
    this.zkConnection = zkConnection;
  }

  public SparkJobResult run(JavaSparkContext sparkContext) {
    // `Option.apply` turns a null collection into an empty option, so an unset collection reaches
    // the recommender as absent rather than as null. `SQLContext.getOrCreate` reuses the context
    // already bound to this Spark context.
    ALSResults results = ALSRecommender.runLoadSave(zkConnection, SQLContext.getOrCreate(sparkContext.sc()), trainingCollection, Option.apply(modelCollection), Option.apply(outputRecsCollection), Option.apply(personalizationCollection), Option.apply(similarityCollection), Option.apply(itemMetadataCollection), jobConfig, jobRunId);
    LOG.info("ALSRecommender returned: " + results.toString());
    // The headline count is chosen in order. The recommendations count is used when an output recs
    // collection is configured; otherwise the similarities count is used when an item-sim
    // collection is configured; otherwise it stays 0. For example, with both configured, 500 recs
    // and 80 sims give 500.
    Long docsWritten = 0L;
    if (jobConfig.getOutputRecsCollection() != null) {
      docsWritten = (long)results.numRecs();
    } else if (jobConfig.getOutputItemSimCollection() != null) {
      docsWritten = (long)results.numSims();
    }
    SparkJobResult jobResult = new SparkJobResult(jobConfig.getId(), jobRunId, docsWritten);
    // These properties are added regardless of which collections were configured, so both counts
    // and the RMSE are always present in the result.
    jobResult.addAdditionalProperty("params", toMap(results.alsParams()));
    jobResult.addAdditionalProperty("recommendationsWritten", results.numRecs());
    jobResult.addAdditionalProperty("similaritiesWritten", results.numSims());
    jobResult.addAdditionalProperty("RMSE", results.rmse());
    return jobResult;
  }

  /**
   * Copies alpha, lambda and rank out of the ALS parameters into a mutable map for the result's
   * "params" property. `QuerySimilarityJob` also uses this so that both jobs report parameters in
   * the same shape.
   */
  static Map<String,Number> toMap(ALSParams alsParams) {
    Map<String,Number> map = new HashMap<>();
    map.put("alpha", alsParams.alpha());
    map.put("lambda", alsParams.lambda());
    map.put("rank", alsParams.rank());
    return map;
  }

}
