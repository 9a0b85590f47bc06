package com.ixsadex.spark.job.dataexplorer;

import com.ixsadex.apollo.spark.SparkJobResult;
import com.ixsadex.dataexplorer.StatisticallyInterestingPhrases;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.config.dataexplorer.SIPJobConfig;

import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SparkSession;

/**
 * Finds the statistically interesting phrases of a collection once per job run; the result counts
 * the phrases written.
 */
public class SIPJob extends SparkJob<SIPJobConfig> {

    public SIPJob(String jobId, SIPJobConfig config) {
        super(jobId, config);
    }

    @Override
    public SparkJobResult run(JavaSparkContext sparkContext) {
        Long count = StatisticallyInterestingPhrases.run(SparkSession.builder().sparkContext(sparkContext.sc()).getOrCreate(), jobConfig);
        return new SparkJobResult(jobConfig.getId(), jobRunId, count);
    }
}
