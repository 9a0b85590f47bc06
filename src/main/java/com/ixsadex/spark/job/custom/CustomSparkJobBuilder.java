/*
 * Factory for CustomSparkJob under the name custom_spark_job; unlike the other builders, its
 * buildSparkJob declares no RESTError.
 */
package com.ixsadex.spark.job.custom;

import com.ixsadex.apollo.Name;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.SparkJobBuilder;
import com.ixsadex.spark.job.config.CustomSparkJobConfig;
import com.ixsadex.spark.job.script.ScriptJobBuilder;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Name("custom_spark_job")
public class CustomSparkJobBuilder implements SparkJobBuilder<CustomSparkJobConfig> {

    private static final Logger log = LoggerFactory.getLogger(ScriptJobBuilder.class);

    @Inject
    public CustomSparkJobBuilder() {
        log.info(">> ScriptJobBuilder created!");
    }

    @Override
    public SparkJob<CustomSparkJobConfig> buildSparkJob(String jobRunId, CustomSparkJobConfig config) {
        return new CustomSparkJob(jobRunId, config);
    }

    @Override
    public Class<CustomSparkJobConfig> getConfigClass() {
        return CustomSparkJobConfig.class;
    }
}
