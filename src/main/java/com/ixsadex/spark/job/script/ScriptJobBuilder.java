/*
 * Registers a builder under the name "script" that turns a run id plus a ScriptJobConfig into a
 * ScriptSparkJob. getConfigClass tells callers which config type to bind, and the constructor logs
 * each creation.
 */
package com.ixsadex.spark.job.script;

import com.ixsadex.apollo.Name;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.SparkJobBuilder;
import com.ixsadex.spark.job.config.ScriptJobConfig;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The simplest possible JobBuilder to convert Apollo job config into a SparkJob.
 *
 * @see com.ixsadex.spark.job.SparkJobBuilder
 */
@Name("script")
public class ScriptJobBuilder implements SparkJobBuilder<ScriptJobConfig> {

  private static final Logger log = LoggerFactory.getLogger(ScriptJobBuilder.class);

  @Inject
  public ScriptJobBuilder() {
    log.info(">> ScriptJobBuilder created!");
  }

  @Override
  public SparkJob<ScriptJobConfig> buildSparkJob(String jobRunId, ScriptJobConfig config) {
    // A new job is made on every call, and the builder keeps no per-run state.
    return new ScriptSparkJob(jobRunId, config);
  }

  @Override
  public Class<ScriptJobConfig> getConfigClass() {
    return ScriptJobConfig.class;
  }
}
