/*
 * Factory for CollectionAnalysisJob under the name collection_analysis: getConfigClass reports the
 * type that job settings must be bound to, and buildSparkJob wraps that bound config and the run
 * id in a new job without starting it.
 */
package com.ixsadex.spark.job.dataexplorer;

import com.ixsadex.apollo.Name;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.SparkJobBuilder;
import com.ixsadex.spark.job.config.dataexplorer.CollectionAnalysisJobConfig;

@Name("collection_analysis")
public class CollectionAnalysisJobBuilder implements SparkJobBuilder<CollectionAnalysisJobConfig> {

    @Override
    public SparkJob<CollectionAnalysisJobConfig> buildSparkJob(String jobRunId, CollectionAnalysisJobConfig config) throws RESTError {
        return new CollectionAnalysisJob(jobRunId, config);
    }

    @Override
    public Class<CollectionAnalysisJobConfig> getConfigClass() {
        return CollectionAnalysisJobConfig.class;
    }
}
