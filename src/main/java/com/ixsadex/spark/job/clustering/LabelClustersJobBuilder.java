/*
 * Factory for LabelClustersJob under the name cluster_labeling: getConfigClass reports the type
 * that job settings must be bound to, and buildSparkJob wraps that bound config and the run id in
 * a new job without starting it.
 */
package com.ixsadex.spark.job.clustering;

import com.ixsadex.apollo.Name;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.SparkJobBuilder;
import com.ixsadex.spark.job.config.clustering.LabelClustersJobConfig;

@Name("cluster_labeling")
public class LabelClustersJobBuilder implements SparkJobBuilder<LabelClustersJobConfig> {

    @Override
    public SparkJob<LabelClustersJobConfig> buildSparkJob(String jobRunId, LabelClustersJobConfig config) throws RESTError {
        return new LabelClustersJob(jobRunId, config);
    }

    @Override
    public Class<LabelClustersJobConfig> getConfigClass() {
        return LabelClustersJobConfig.class;
    }
}
