/*
 * Routes each submitted Spark job to one of three clients by the type string in its job config:
 * "script" goes to the scripted launcher, "custom_spark_job" goes to the launcher client, and any
 * other type goes to the default client, including a null type, because the literal is the
 * receiver of equals. close shuts all three clients down in turn.
 */
package com.ixsadex.spark.client;

import com.google.inject.Singleton;
import com.ixsadex.apollo.spark.SparkJobConfig;
import com.ixsadex.spark.job.SparkJob;

import java.io.IOException;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SparkClientComposite implements SparkClient {
    private static final Logger LOG = LoggerFactory.getLogger(SparkClientComposite.class);
    private final SparkClient defaultClient;
    private final SparkClientScriptedLauncher scriptClient;
    private final SparkClientLauncher sparkClientLauncher;

    @Inject
    public SparkClientComposite(SparkClient defaultClient,
                                SparkClientScriptedLauncher scriptClient,
                                SparkClientLauncher sparkLauncher) {
        this.defaultClient = defaultClient;
        this.scriptClient = scriptClient;
        this.sparkClientLauncher = sparkLauncher;
    }


    @Override
    public <SC extends SparkJobConfig> SparkResponse submitJob(final SparkJob<SC> job) {
        final String type = job.getJobConfig().getType();
        if ("script".equals(type)) {
            return scriptClient.submitJob(job);
        } else if ("custom_spark_job".equals(type)) {
            return sparkClientLauncher.submitJob(job);
        }
        return defaultClient.submitJob(job);
    }

    @Override
    public void close() throws IOException {
        // The clients close in sequence, so an IOException from one leaves the later ones
        // unclosed.
        defaultClient.close();
        sparkClientLauncher.close();
        scriptClient.close();
    }

}
