/*
 * Random forest form of the classifier training job. It only supplies a RandomForestBuilder made
 * from its config; data loading, the 80/20 split, evaluation and saving all come from the parent
 * training classes.
 */
package com.ixsadex.spark.job.ml.jobs;

import com.ixsadex.spark.job.config.ml.RandomForestsClassifierJobConfig;
import com.ixsadex.spark.ml.pipelines.ModelBuilder;
import com.ixsadex.spark.ml.pipelines.RandomForestBuilder;
import com.ixsadex.spark.services.ModelStore;

import org.apache.spark.ml.classification.RandomForestClassificationModel;
import org.apache.spark.ml.classification.RandomForestClassifier;

public class RandomForestsClassifierTrainingJob extends ClassifierTrainingJob<RandomForestsClassifierJobConfig,RandomForestClassifier,RandomForestClassificationModel> {

    public RandomForestsClassifierTrainingJob(String jobId, RandomForestsClassifierJobConfig jobConfig, ModelStore modelStore) {
        super(jobId, jobConfig, modelStore);
    }

    @Override
    protected ModelBuilder<RandomForestsClassifierJobConfig, RandomForestClassifier, RandomForestClassificationModel> getClassifierBuilder() {
        // A new builder is made on each call, from the config held by this job.
        return new RandomForestBuilder(jobConfig);
    }
}
