/*
 * Registers a Spark job builder under the name sql_template that cannot build a job: buildSparkJob
 * always throws, so a SQLTemplateJobConfig must be converted to an AggregatorJobConfig before it
 * reaches here.
 */
package com.ixsadex.apollo.service.aggregation;

import com.ixsadex.apollo.Name;
import com.ixsadex.apollo.aggregation.SQLTemplateJobConfig;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.SparkJobBuilder;

import javax.inject.Inject;

@Name("sql_template")
public class SQLTemplateJobBuilder implements SparkJobBuilder<SQLTemplateJobConfig> {

    @Inject
    public SQLTemplateJobBuilder() {}

    /**
     * Throws an unchecked IllegalStateException rather than RESTError, so code that catches only
     * RESTError will not handle it.
     */
    @Override
    public SparkJob<SQLTemplateJobConfig> buildSparkJob(String jobRunId, SQLTemplateJobConfig config) throws RESTError {
        throw new IllegalStateException("SQL template config should be converted to AggregatorJobConfig before running!");
    }

    @Override
    public Class<SQLTemplateJobConfig> getConfigClass() {
        return SQLTemplateJobConfig.class;
    }
}
