/*
 * Registers under the name "script" a builder that turns a ScriptJobConfig into a ScriptSparkJob
 * for a given job id.
 */
package com.ixsadex.spark.script;

import com.ixsadex.apollo.Name;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.SparkJobBuilder;

/**
 * Builder for Scala Scripts
 */
@Name("script")
public class ScriptJobBuilder implements SparkJobBuilder<ScriptJobConfig> {
  @Override
  public SparkJob<?, ScriptJobConfig> buildSparkJob(String jobId, ScriptJobConfig config) {
    return new ScriptSparkJob(jobId, config);
  }

  @Override
  public Class<ScriptJobConfig> getConfigClass() {
    return ScriptJobConfig.class;
  }
}
