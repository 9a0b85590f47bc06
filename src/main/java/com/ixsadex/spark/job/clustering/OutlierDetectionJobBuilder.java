/*
 * Factory for OutlierDetectionJob under the name outlier_detection: getConfigClass reports the
 * type that job settings must be bound to, and buildSparkJob wraps that bound config and the run
 * id in a new job without starting it.
 */
package com.ixsadex.spark.job.clustering;

import com.ixsadex.apollo.Name;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.SparkJobBuilder;
import com.ixsadex.spark.job.config.clustering.OutlierDetectionJobConfig;

@Name("outlier_detection")
public class OutlierDetectionJobBuilder implements SparkJobBuilder<OutlierDetectionJobConfig> {

    @Override
    public SparkJob<OutlierDetectionJobConfig> buildSparkJob(String jobRunId, OutlierDetectionJobConfig config) throws RESTError {
        return new OutlierDetectionJob(jobRunId, config);
    }

    @Override
    public Class<OutlierDetectionJobConfig> getConfigClass() {
        return OutlierDetectionJobConfig.class;
    }
}
