/*
 * Builder registered under the name "quality" that turns a job id and a QualityJobConfig into a
 * QualitySparkJob, passing it the default search cluster taken from configuration.
 */
package com.ixsadex.apollo.service.aggregation;

import com.google.inject.Inject;
import com.ixsadex.apollo.Name;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.SparkJobBuilder;

@Name("quality")
public class QualityJobBuilder implements SparkJobBuilder<QualityJobConfig> {
  private final SearchCluster defaultSearchCluster;

  @Inject
  public QualityJobBuilder(ConfigurationComponent configurationComponent) {
    // The cluster is read once here, so every job from this builder shares the same value.
    defaultSearchCluster = configurationComponent.getDefaultSearchCluster();
  }

  @Override
  public SparkJob<?, QualityJobConfig> buildSparkJob(String jobId, QualityJobConfig config) {
    return new QualitySparkJob(jobId, config, defaultSearchCluster);
  }

  @Override
  public Class<QualityJobConfig> getConfigClass() {
    return QualityJobConfig.class;
  }
}
