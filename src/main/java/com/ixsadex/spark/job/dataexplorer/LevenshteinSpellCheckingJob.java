/*
 * Adapts LevenshteinSpellChecking to the SparkJob contract: run binds a SparkSession to the
 * caller's running context, or reuses an active one, runs the spell check with the job config, and
 * returns its count with the config id and run id.
 */
package com.ixsadex.spark.job.dataexplorer;

import com.ixsadex.apollo.spark.SparkJobResult;
import com.ixsadex.dataexplorer.LevenshteinSpellChecking;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.config.dataexplorer.LevenshteinSpellCheckingJobConfig;

import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SparkSession;

public class LevenshteinSpellCheckingJob extends SparkJob<LevenshteinSpellCheckingJobConfig> {

    public LevenshteinSpellCheckingJob(String jobId, LevenshteinSpellCheckingJobConfig config) {
        super(jobId, config);
    }

    @Override
    public SparkJobResult run(JavaSparkContext sparkContext) {
        Long count = LevenshteinSpellChecking.run(SparkSession.builder().sparkContext(sparkContext.sc()).getOrCreate(), jobConfig);
        return new SparkJobResult(jobConfig.getId(), jobRunId, count);
    }
}
