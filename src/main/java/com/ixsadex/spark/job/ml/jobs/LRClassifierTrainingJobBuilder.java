/*
 * Registered under the name logistic_regression_classifier_trainer, this builder makes a logistic
 * regression training job for a given run id and config. Each job gets a new BlobModelStore opened
 * on the ZooKeeper connection taken from the injected CuratorComponent, so every run reads and
 * writes models through its own store instance.
 */
package com.ixsadex.spark.job.ml.jobs;

import com.ixsadex.apollo.Name;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.spark.FusionClient;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.SparkJobBuilder;
import com.ixsadex.spark.job.config.ml.LRClassifierTrainingJobConfig;
import com.ixsadex.spark.services.BlobModelStore;

import javax.inject.Inject;

@Name("logistic_regression_classifier_trainer")
public class LRClassifierTrainingJobBuilder implements SparkJobBuilder<LRClassifierTrainingJobConfig> {

    private final CuratorComponent cc;

    @Inject
    public LRClassifierTrainingJobBuilder(CuratorComponent cc) {
        super();
        this.cc = cc;
    }

    @Override
    public SparkJob<LRClassifierTrainingJobConfig> buildSparkJob(final String jobRunId, LRClassifierTrainingJobConfig config) throws RESTError {
        return new LRClassifierTrainingJob(jobRunId, config, new BlobModelStore(FusionClient.getZKConnection(cc)));
    }

    @Override
    public Class<LRClassifierTrainingJobConfig> getConfigClass() {
        // Tells the caller which config type to bind before buildSparkJob is called.
        return LRClassifierTrainingJobConfig.class;
    }
}
