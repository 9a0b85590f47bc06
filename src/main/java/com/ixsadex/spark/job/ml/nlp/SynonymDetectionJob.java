/*
 * Wraps SynonymDetection.run as a SparkJob. It builds a SparkSession from the context's
 * configuration and delegates with the config and run id. The returned count becomes the
 * SparkJobResult's count.
 */
package com.ixsadex.spark.job.ml.nlp;

import com.ixsadex.apollo.spark.SparkJobResult;
import com.ixsadex.ml.nlp.SynonymDetection;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.config.ml.SynonymDetectionJobConfig;

import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SparkSession;

/**
 * A non-static (instance) version of {@link SynonymDetection}.
 */
public class SynonymDetectionJob extends SparkJob<SynonymDetectionJobConfig> {
  public SynonymDetectionJob(String jobId, SynonymDetectionJobConfig config) {
    super(jobId, config);
  }

  @Override
  public SparkJobResult run(JavaSparkContext sparkContext) {
    // getOrCreate reuses any active session rather than starting another one.
    Long count = SynonymDetection.run(SparkSession.builder().config(sparkContext.getConf()).getOrCreate(), jobConfig, jobRunId);
    return new SparkJobResult(jobConfig.getId(), jobRunId, count);
  }
}
