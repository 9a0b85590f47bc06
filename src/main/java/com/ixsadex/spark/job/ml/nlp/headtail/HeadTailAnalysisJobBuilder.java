/*
 * Creates a HeadTailAnalysisJob for each run id and config, registered under the name
 * headTailAnalysis. The builder holds no fields.
 */
package com.ixsadex.spark.job.ml.nlp.headtail;

import com.ixsadex.apollo.Name;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.SparkJobBuilder;
import com.ixsadex.spark.job.config.ml.HeadTailAnalysisJobConfig;

@Name("headTailAnalysis")
public class HeadTailAnalysisJobBuilder implements SparkJobBuilder<HeadTailAnalysisJobConfig> {
  public SparkJob<HeadTailAnalysisJobConfig> buildSparkJob(String
                                  jobRunId, HeadTailAnalysisJobConfig config) throws RESTError {
    return new HeadTailAnalysisJob(jobRunId, config);
  }

  /**
   * Reports HeadTailAnalysisJobConfig as the config type this builder accepts.
   */
  public Class<HeadTailAnalysisJobConfig> getConfigClass() {
    return HeadTailAnalysisJobConfig.class;
  }
}
