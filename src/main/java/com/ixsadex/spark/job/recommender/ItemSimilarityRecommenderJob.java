/*
 * Produces recommendations from precomputed item similarities by calling
 * `ItemSimilarities.generateRecsFromSimsAndSave` with the job config. The count it returns becomes
 * the result's document count.
 */
package com.ixsadex.spark.job.recommender;

import com.ixsadex.apollo.spark.SparkJobResult;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.config.recommender.ItemSimilarityRecommenderJobConfig;
import com.ixsadex.spark.ml.recommenders.ItemSimilarities;

import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SQLContext;

public class ItemSimilarityRecommenderJob extends SparkJob<ItemSimilarityRecommenderJobConfig> {

  public ItemSimilarityRecommenderJob(String jobId, ItemSimilarityRecommenderJobConfig config) {
    super(jobId, config);
  }

  public SparkJobResult run(JavaSparkContext sparkContext) {
    Long count = ItemSimilarities.generateRecsFromSimsAndSave(SQLContext.getOrCreate(sparkContext.sc()), jobConfig, jobRunId);
    return new SparkJobResult(jobConfig.getId(), jobRunId, count);
  }

}
