/*
 * Job type for CustomSparkJobConfig; its constructor forwards the run id and config to the
 * SparkJob constructor, and run receives the caller's JavaSparkContext.
 */
package com.ixsadex.spark.job.custom;

import com.ixsadex.apollo.spark.SparkJobResult;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.config.CustomSparkJobConfig;

import org.apache.spark.api.java.JavaSparkContext;

public class CustomSparkJob extends SparkJob<CustomSparkJobConfig> {

    public CustomSparkJob(String jobId, CustomSparkJobConfig jobConfig) {
        super(jobId, jobConfig);
    }

    @Override
    public SparkJobResult run(JavaSparkContext sparkContext) {
        return null;
    }
}
