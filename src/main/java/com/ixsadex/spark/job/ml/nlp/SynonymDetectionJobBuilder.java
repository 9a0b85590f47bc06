/*
 * Creates a new SynonymDetectionJob for each request under the name synonymDetection. It keeps no
 * state between builds.
 */
package com.ixsadex.spark.job.ml.nlp;

import com.ixsadex.apollo.Name;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.SparkJobBuilder;
import com.ixsadex.spark.job.config.ml.SynonymDetectionJobConfig;

@Name("synonymDetection")
public class SynonymDetectionJobBuilder implements SparkJobBuilder<SynonymDetectionJobConfig> {
  public SparkJob<SynonymDetectionJobConfig> buildSparkJob(String jobRunId, SynonymDetectionJobConfig config) throws RESTError {
    return new SynonymDetectionJob(jobRunId, config);
  }

  /**
   * Reports SynonymDetectionJobConfig as the config type this builder accepts.
   */
  public Class<SynonymDetectionJobConfig> getConfigClass() {
    return SynonymDetectionJobConfig.class;
  }
}
