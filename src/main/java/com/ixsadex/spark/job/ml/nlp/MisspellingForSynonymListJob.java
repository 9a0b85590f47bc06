/*
 * Wraps the static MisspellingForSynonymList.run as a SparkJob. run obtains a SparkSession from
 * the given context's configuration and delegates with the job config and run id. The returned
 * count goes into a SparkJobResult keyed by the config id and run id.
 */
package com.ixsadex.spark.job.ml.nlp;

import com.ixsadex.apollo.spark.SparkJobResult;
import com.ixsadex.ml.nlp.MisspellingForSynonymList;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.config.ml.MisspellingForSynonymListJobConfig;

import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SparkSession;

/**
 * A non-static (instance) version of {@link MisspellingForSynonymList}.
 */
public class MisspellingForSynonymListJob extends SparkJob<MisspellingForSynonymListJobConfig> {
  public MisspellingForSynonymListJob(String jobId, MisspellingForSynonymListJobConfig config) {
    super(jobId, config);
  }

  @Override
  public SparkJobResult run(JavaSparkContext sparkContext) {
    // getOrCreate returns an existing active session if there is one, instead of starting a second
    // one.
    Long count = MisspellingForSynonymList.run(SparkSession.builder().config(sparkContext.getConf()).getOrCreate(), jobConfig, jobRunId);
    return new SparkJobResult(jobConfig.getId(), jobRunId, count);
  }
}
