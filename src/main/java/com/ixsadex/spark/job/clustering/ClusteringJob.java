/*
 * Adapts ClusteringTask to the SparkJob contract: run hands the task a SparkSession and the job
 * config, then wraps the count it returns in a SparkJobResult with the config id and run id.
 */
package com.ixsadex.spark.job.clustering;

import com.ixsadex.apollo.spark.SparkJobResult;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.config.clustering.ClusteringJobConfig;
import com.ixsadex.spark.ml.clustering.ClusteringTask;

import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SparkSession;

public class ClusteringJob extends SparkJob<ClusteringJobConfig> {

    public ClusteringJob(String jobId, ClusteringJobConfig config) {
        super(jobId, config);
    }

    @Override
    public SparkJobResult run(JavaSparkContext sparkContext) {
        // getOrCreate reuses an active session if there is one; otherwise it builds one from the
        // context's configuration.
        Long totalOut = ClusteringTask.run(SparkSession.builder().config(sparkContext.getConf()).getOrCreate(), jobConfig);
        return new SparkJobResult(jobConfig.getId(), jobRunId, totalOut);
    }
}
