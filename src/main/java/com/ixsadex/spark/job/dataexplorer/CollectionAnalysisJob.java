/*
 * Adapts CollectionAnalysis to the SparkJob contract: run binds a SparkSession to the caller's
 * context, runs the analysis with the job config, and reports the returned statistics count with
 * the config id and run id.
 */
package com.ixsadex.spark.job.dataexplorer;

import com.ixsadex.apollo.spark.SparkJobResult;
import com.ixsadex.dataexplorer.CollectionAnalysis;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.config.dataexplorer.CollectionAnalysisJobConfig;

import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SparkSession;

public class CollectionAnalysisJob extends SparkJob<CollectionAnalysisJobConfig> {

    public CollectionAnalysisJob(String jobId, CollectionAnalysisJobConfig config) {
        super(jobId, config);
    }

    @Override
    public SparkJobResult run(JavaSparkContext sparkContext) {
        Long statsCount;
        // Passing the running context to the builder ties the session to that same context instead
        // of configuring a new one; getOrCreate still returns an already active session if one
        // exists.
        SparkSession sparkSession = SparkSession.builder().sparkContext(sparkContext.sc()).getOrCreate();
        statsCount = CollectionAnalysis.run(sparkSession, jobConfig);
        return new SparkJobResult(jobConfig.getId(), jobRunId, statsCount);
    }
}
