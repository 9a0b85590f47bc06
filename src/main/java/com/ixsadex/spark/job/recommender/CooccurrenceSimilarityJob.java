/*
 * Runs the co-occurrence item-similarity computation as a Spark job. All the work, including
 * reading input and saving results, happens in `ItemSimilarities.generateItemSimsAndSave` using
 * the job config. The count it returns becomes the job result's document count.
 */
package com.ixsadex.spark.job.recommender;

import com.ixsadex.apollo.spark.SparkJobResult;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.config.recommender.CooccurrenceSimilarityJobConfig;
import com.ixsadex.spark.ml.recommenders.ItemSimilarities;

import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SQLContext;

/**
 * Calculate item similarities by considering item co-occurrences in individual user's history.
 */
public class CooccurrenceSimilarityJob extends SparkJob<CooccurrenceSimilarityJobConfig> {

  public CooccurrenceSimilarityJob(String jobId, CooccurrenceSimilarityJobConfig jobConfig) {
    super(jobId, jobConfig);
  }

  public SparkJobResult run(JavaSparkContext sparkContext) {
    // The returned count goes into the result unchanged, paired with the config id and this run's
    // id.
    Long count = ItemSimilarities.generateItemSimsAndSave(SQLContext.getOrCreate(sparkContext.sc()), jobConfig, jobRunId);
    return new SparkJobResult(jobConfig.getId(), jobRunId, count);
  }

}
