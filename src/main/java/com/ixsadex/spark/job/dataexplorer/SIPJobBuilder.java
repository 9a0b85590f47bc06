/*
 * Factory for SIPJob under the name sip: getConfigClass reports SIPJobConfig as the type that
 * settings must be bound to, and buildSparkJob passes the run id and that config into a new
 * SIPJob.
 */
package com.ixsadex.spark.job.dataexplorer;

import com.ixsadex.apollo.Name;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.SparkJobBuilder;
import com.ixsadex.spark.job.config.dataexplorer.SIPJobConfig;

@Name("sip")
public class SIPJobBuilder implements SparkJobBuilder<SIPJobConfig> {

    @Override
    public SparkJob<SIPJobConfig> buildSparkJob(String jobRunId, SIPJobConfig config) throws RESTError {
        return new SIPJob(jobRunId, config);
    }

    @Override
    public Class<SIPJobConfig> getConfigClass() {
        return SIPJobConfig.class;
    }
}
