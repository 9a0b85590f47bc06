/*
 * Registered under the name "item_similarity_recs", this builder wraps a config in an
 * `ItemSimilarityRecommenderJob` without checking any collections first. Any problem in the
 * configured collections therefore appears only when the job runs.
 */
package com.ixsadex.spark.job.recommender;

import com.ixsadex.apollo.Name;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.SparkJobBuilder;
import com.ixsadex.spark.job.config.recommender.ItemSimilarityRecommenderJobConfig;

/**
 * Recommender based on precalculated item similarities.
 */
@Name("item_similarity_recs")
public class ItemSimilarityRecommenderJobBuilder implements SparkJobBuilder<ItemSimilarityRecommenderJobConfig> {

  @Override
  public SparkJob<ItemSimilarityRecommenderJobConfig> buildSparkJob(String jobRunId, ItemSimilarityRecommenderJobConfig config) throws RESTError {
    return new ItemSimilarityRecommenderJob(jobRunId, config);
  }

  @Override
  public Class<ItemSimilarityRecommenderJobConfig> getConfigClass() {
    return ItemSimilarityRecommenderJobConfig.class;
  }

}
