/*
 * Registered under the name "cooccurrence", this builder creates a `CooccurrenceSimilarityJob`
 * directly from its config. It does no collection lookup and no empty-input check. The constructor
 * reads the default search cluster from the injected configuration component.
 */
package com.ixsadex.spark.job.recommender;

import com.ixsadex.apollo.Name;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.SparkJobBuilder;
import com.ixsadex.spark.job.config.recommender.CooccurrenceSimilarityJobConfig;

import javax.inject.Inject;

@Name("cooccurrence")
public class CooccurrenceSimilarityJobBuilder implements SparkJobBuilder<CooccurrenceSimilarityJobConfig> {

  private final SearchCluster defaultSearchCluster;

  @Inject
  public CooccurrenceSimilarityJobBuilder(ConfigurationComponent configurationComponent) {
    defaultSearchCluster = configurationComponent.getDefaultSearchCluster();
  }

  @Override
  public SparkJob<CooccurrenceSimilarityJobConfig> buildSparkJob(String jobRunId, CooccurrenceSimilarityJobConfig config) throws RESTError {
    return new CooccurrenceSimilarityJob(jobRunId, config);
  }

  @Override
  public Class<CooccurrenceSimilarityJobConfig> getConfigClass() {
    return CooccurrenceSimilarityJobConfig.class;
  }

}
