package com.ixsadex.spark.job;

import com.ixsadex.apollo.spark.SparkJobConfig;

/**
 * Checks if a job is skipped.
 */
public interface SkippableJob<T extends SparkJobConfig> {
    /**
     * True when this run of the given config is to be skipped.
     */
    boolean isSkipped(String jobRunId, T config);
}
