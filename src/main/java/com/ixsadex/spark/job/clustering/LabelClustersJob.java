/*
 * Adapts LabelClusters to the SparkJob contract: run gets a SparkSession, reusing an active one or
 * building one from the context's configuration, passes it with the job config to
 * LabelClusters.run, and returns the resulting count with the config id and run id.
 */
package com.ixsadex.spark.job.clustering;

import com.ixsadex.apollo.spark.SparkJobResult;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.config.clustering.LabelClustersJobConfig;
import com.ixsadex.spark.ml.clustering.LabelClusters;

import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SparkSession;

public class LabelClustersJob extends SparkJob<LabelClustersJobConfig> {

    public LabelClustersJob(String jobId, LabelClustersJobConfig config) {
        super(jobId, config);
    }

    @Override
    public SparkJobResult run(JavaSparkContext sparkContext) {
        Long totalNum = LabelClusters.run(SparkSession.builder().config(sparkContext.getConf()).getOrCreate(), jobConfig);
        return new SparkJobResult(jobConfig.getId(), jobRunId, totalNum);
    }
}
