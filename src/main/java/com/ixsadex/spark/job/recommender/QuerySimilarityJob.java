/*
 * Computes query similarities by reusing the ALS recommender with queries standing in for users.
 * `run` copies the query job's settings into an `ALSRecommenderSparkJobConfig` and calls
 * `ALSRecommender.runLoadSave` with the collections the builder resolved. The items-per-query
 * collection is passed in the personalization slot and the query-sim collection in the similarity
 * slot. The output recs and item-metadata slots are always left empty. The result reports the
 * recommendations count only when an items-per-query collection is configured, plus the ALS
 * parameters, both counts and the RMSE.
 */
package com.ixsadex.spark.job.recommender;

import com.ixsadex.apollo.spark.SparkJobResult;
import com.ixsadex.spark.ZKConnection;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.config.recommender.ALSRecommenderSparkJobConfig;
import com.ixsadex.spark.job.config.recommender.QuerySimilarityJobConfig;
import com.ixsadex.spark.ml.recommenders.ALSRecommender;
import com.ixsadex.spark.ml.recommenders.ALSResults;
import com.ixsadex.spark.ml.recommenders.SolrCollection;

import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SQLContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

/**
 * Recommender job that finds query similarities, given user event logs. It runs collaborative filtering to find items liked by each user.
 */
public class QuerySimilarityJob extends SparkJob<QuerySimilarityJobConfig> {
  private static final Logger LOG = LoggerFactory.getLogger(QuerySimilarityJob.class);

  private final SolrCollection trainingCollection;
  private final SolrCollection modelCollection;
  private final SolrCollection personalizationCollection;
  private final SolrCollection simsCollection;
  private final ZKConnection zkConnection;

  public QuerySimilarityJob(String jobId, QuerySimilarityJobConfig jobConfig, SolrCollection trainingCollection, SolrCollection modelCollection, SolrCollection personalizationCollection, SolrCollection simsCollection, ZKConnection zkConnection) {
    super(jobId, jobConfig);
    this.trainingCollection = trainingCollection;
    this.modelCollection = modelCollection;
    this.personalizationCollection = personalizationCollection;
    this.simsCollection = simsCollection;
    this.zkConnection = zkConnection;
  }

  public SparkJobResult run(JavaSparkContext sparkContext) {
    // The training collection is logged through its `toString`, not its name.
    LOG.info("training ALS Recommender for Query Similarities on collection: " + trainingCollection);

    // Settings are passed by position, so this call must follow the constructor's parameter order
    // exactly. The query field and the per-query item and similarity counts take the positions the
    // ALS config uses for its own fields. The literals "", 0, true and the trailing nulls fill
    // positions that have no query-config counterpart.
    ALSRecommenderSparkJobConfig alsConfig = new ALSRecommenderSparkJobConfig(jobConfig.getId(), jobConfig.getModelId(), jobConfig.getModelCollection(), jobConfig.isSaveModel(), jobConfig.getTrainingCollection(), jobConfig.getTrainingDataFrameConfigOptions(), "", jobConfig.getOutputItemsForQueriesCollection(), jobConfig.getOutputQuerySimCollection(), jobConfig.getQuery(), jobConfig.getPopularQueryMinItems(), jobConfig.getTrainingSampleFraction(), jobConfig.getItemIdField(), jobConfig.getQueryField(), jobConfig.getWeightField(), 0, jobConfig.getNumItemsPerQuery(), jobConfig.getNumSimsPerQuery(), jobConfig.getStartingRank(), jobConfig.getMaxIters(), jobConfig.getStartingAlpha(), jobConfig.getStartingLambda(), jobConfig.getStartingBlocks(), jobConfig.getGridSearchWidth(), jobConfig.getSeed(), jobConfig.getIsImplicit(), jobConfig.getAlwaysTrain(), true, null, null, null, null);

    // Both empty options are fixed, so this job never writes to a recs output collection and never
    // reads item metadata. `personalizationCollection` holds the items-per-query collection that
    // the builder passed in.
    ALSResults results = ALSRecommender.runLoadSave(zkConnection, SQLContext.getOrCreate(sparkContext.sc()), trainingCollection, Option.apply(modelCollection), Option.empty(), Option.apply(personalizationCollection), Option.apply(simsCollection), Option.empty(), alsConfig, jobRunId);
    // Unlike the ALS job, the count stays null rather than 0 when no items-per-query collection is
    // configured, and it never falls back to the similarities count.
    Long docsWritten = null;
    if (jobConfig.getOutputItemsForQueriesCollection() != null ) {
      docsWritten = (long)results.numRecs();
    }
    SparkJobResult jobResult = new SparkJobResult(jobConfig.getId(), jobRunId, docsWritten);
    // This reuses the ALS job's parameter map so that both jobs report alpha, lambda and rank
    // under "params" in the same way.
    jobResult.addAdditionalProperty("params", ALSRecommenderSparkJob.toMap(results.alsParams()));
    jobResult.addAdditionalProperty("recommendationsWritten", results.numRecs());
    jobResult.addAdditionalProperty("similaritiesWritten", results.numSims());
    jobResult.addAdditionalProperty("RMSE", results.rmse());
    return jobResult;
  }

}
