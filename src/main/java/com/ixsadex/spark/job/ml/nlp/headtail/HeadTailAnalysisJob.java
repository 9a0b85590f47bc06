/*
 * Runs the static HeadTailAnalysis.run inside a SparkJob, using a SparkSession built from the
 * given context's configuration. It logs the returned HeadTailAnalysisOutput. It then reports a
 * single count in a SparkJobResult keyed by the config id and run id.
 */
package com.ixsadex.spark.job.ml.nlp.headtail;

import com.ixsadex.apollo.spark.SparkJobResult;
import com.ixsadex.ml.nlp.HeadTailAnalysis;
import com.ixsadex.ml.nlp.HeadTailAnalysisOutput;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.config.ml.HeadTailAnalysisJobConfig;

import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeadTailAnalysisJob extends SparkJob<HeadTailAnalysisJobConfig> {
  private static final Logger log = LoggerFactory.getLogger(HeadTailAnalysisJob.class);

  public HeadTailAnalysisJob(String jobId, HeadTailAnalysisJobConfig config) {
    super(jobId, config);
  }

  @Override
  public SparkJobResult run(JavaSparkContext sparkContext) {
    // getOrCreate reuses an active session if one exists.
    HeadTailAnalysisOutput output = HeadTailAnalysis.run(SparkSession.builder().config(sparkContext.getConf()).getOrCreate(), jobConfig, jobRunId);
    log.info("Job completed: " + output);

    // The reported count is the sum of seven per-output document counts. For example, 10 ordered
    // queries, 5 ordered tokens and zero for the other five categories give 15.
    SparkJobResult result = new SparkJobResult(
        jobConfig.getId(),
        jobRunId,
        output.orderedQueriesDocCount()
            + output.orderedTokensDocCount()
            + output.overallDistributionDocCount()
            + output.summaryStatDocCount()
            + output.tailReasonsDocCount()
            + output.tailRewriteDocCount()
            + output.tokenStatsDocCount());
    return result;
  }
}
