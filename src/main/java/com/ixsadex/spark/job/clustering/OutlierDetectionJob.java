/*
 * Adapts OutlierDetection to the SparkJob contract; unlike the clustering and labeling jobs, run
 * passes the underlying Scala SparkContext rather than a SparkSession.
 */
package com.ixsadex.spark.job.clustering;

import com.ixsadex.apollo.spark.SparkJobResult;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.config.clustering.OutlierDetectionJobConfig;
import com.ixsadex.spark.ml.clustering.OutlierDetection;

import org.apache.spark.api.java.JavaSparkContext;

public class OutlierDetectionJob extends SparkJob<OutlierDetectionJobConfig> {

    public OutlierDetectionJob(String jobId, OutlierDetectionJobConfig config) {
        super(jobId, config);
    }

    @Override
    public SparkJobResult run(JavaSparkContext sparkContext) {
        // The count from OutlierDetection.run becomes the result's total as is, so a null from it
        // is passed on unchanged.
        Long rowsWritten = OutlierDetection.run(sparkContext.sc(), jobConfig);
        SparkJobResult jobResult = new SparkJobResult(jobConfig.getId(), jobRunId, rowsWritten);
        return jobResult;
    }
}
