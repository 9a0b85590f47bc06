package com.ixsadex.spark.job;

import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.spark.SparkJobConfig;

/**
 * A SparkJobBuilder acts as a factory for SparkJob instances.
 *
 * Implementations of this class should be annotated with {@link com.ixsadex.apollo.Name} to provide the job type(s)
 * that will be built by this builder.
 */
public interface SparkJobBuilder<SC extends SparkJobConfig> {

    /**
     * Construct a new SparkJob
     * @param jobRunId the id of the job run
     * @param jobConfig the SparkJobConfig to be used for this job
     * @return A SparkJob that is ready for execution
     * @throws RESTError if the job had problems (eg a query failed validation) such that
     * we cannot return a SparkJob and should instead return a RESTError as a response.
     */
    SparkJob<SC> buildSparkJob(String jobRunId, SC jobConfig) throws RESTError;

    /**
     * The SparkJobConfig subclass this builder works with.
     */
    Class<SC> getConfigClass();
}
