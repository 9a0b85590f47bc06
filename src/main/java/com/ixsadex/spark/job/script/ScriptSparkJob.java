/*
 * ScriptSparkJob is the job type produced by ScriptJobBuilder. Its run is synchronized on the
 * instance and returns a SparkJobResult holding the config id and run id, without using the Spark
 * context.
 */
package com.ixsadex.spark.job.script;

import com.ixsadex.apollo.spark.SparkJobResult;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.config.ScriptJobConfig;

import org.apache.spark.api.java.JavaSparkContext;

public class ScriptSparkJob extends SparkJob<ScriptJobConfig> {

  public ScriptSparkJob(final String jobId, final ScriptJobConfig jobConfig) {
    super(jobId, jobConfig);
  }

  @Override
  public synchronized SparkJobResult run(JavaSparkContext sparkContext) {
    return new SparkJobResult(jobConfig.getId(), jobRunId, null);
  }
}
