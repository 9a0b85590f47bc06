/*
 * Registered under the name random_forests_classifier, this builder makes a random forest training
 * job for a given run id and config. Each job gets a new BlobModelStore opened on the ZooKeeper
 * connection taken from the injected CuratorComponent, so every run reads and writes models
 * through its own store instance.
 */
package com.ixsadex.spark.job.ml.jobs;

import com.ixsadex.apollo.Name;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.spark.FusionClient;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.SparkJobBuilder;
import com.ixsadex.spark.job.config.ml.RandomForestsClassifierJobConfig;
import com.ixsadex.spark.services.BlobModelStore;

import javax.inject.Inject;

@Name("random_forests_classifier")
public class RandomForestJobBuilder implements SparkJobBuilder<RandomForestsClassifierJobConfig> {
    private final CuratorComponent cc;

    @Inject
    public RandomForestJobBuilder(CuratorComponent cc) {
        super();
        this.cc = cc;
    }

    @Override
    public SparkJob<RandomForestsClassifierJobConfig> buildSparkJob(final String jobRunId, RandomForestsClassifierJobConfig config) throws RESTError {
        return new RandomForestsClassifierTrainingJob(jobRunId, config, new BlobModelStore(FusionClient.getZKConnection(cc)));
    }

    @Override
    public Class<RandomForestsClassifierJobConfig> getConfigClass() {
        // Tells the caller which config type to bind before buildSparkJob is called.
        return RandomForestsClassifierJobConfig.class;
    }
}
