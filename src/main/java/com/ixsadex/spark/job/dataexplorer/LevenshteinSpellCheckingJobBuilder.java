/*
 * Factory for LevenshteinSpellCheckingJob under the name levenshtein: getConfigClass reports the
 * type that job settings must be bound to, and buildSparkJob wraps that bound config and the run
 * id in a new job without starting it.
 */
package com.ixsadex.spark.job.dataexplorer;

import com.ixsadex.apollo.Name;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.spark.ExperimentalSparkJob;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.SparkJobBuilder;
import com.ixsadex.spark.job.config.dataexplorer.LevenshteinSpellCheckingJobConfig;

/**
 * Unlike the other builders, this one also carries the ExperimentalSparkJob marker next to its
 * name.
 */
@ExperimentalSparkJob
@Name("levenshtein")
public class LevenshteinSpellCheckingJobBuilder implements SparkJobBuilder<LevenshteinSpellCheckingJobConfig> {

    @Override
    public SparkJob<LevenshteinSpellCheckingJobConfig> buildSparkJob(String jobRunId, LevenshteinSpellCheckingJobConfig config) throws RESTError {
        return new LevenshteinSpellCheckingJob(jobRunId, config);
    }

    @Override
    public Class<LevenshteinSpellCheckingJobConfig> getConfigClass() {
        return LevenshteinSpellCheckingJobConfig.class;
    }
}
