/*
 * Factory for ClusteringJob under the name doc_clustering: getConfigClass reports the type that
 * job settings must be bound to, and buildSparkJob wraps that bound config and the run id in a new
 * job without starting it.
 */
package com.ixsadex.spark.job.clustering;

import com.ixsadex.apollo.Name;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.SparkJobBuilder;
import com.ixsadex.spark.job.config.clustering.ClusteringJobConfig;

@Name("doc_clustering")
public class ClusteringJobBuilder implements SparkJobBuilder<ClusteringJobConfig> {

    @Override
    public SparkJob<ClusteringJobConfig> buildSparkJob(String jobRunId, ClusteringJobConfig config) throws RESTError {
        return new ClusteringJob(jobRunId, config);
    }

    @Override
    public Class<ClusteringJobConfig> getConfigClass() {
        return ClusteringJobConfig.class;
    }
}
