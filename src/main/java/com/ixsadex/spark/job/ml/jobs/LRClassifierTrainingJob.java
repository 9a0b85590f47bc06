/*
 * Logistic regression form of the classifier training job. It only supplies an LRModelBuilder made
 * from its config; data loading, the 80/20 split, evaluation and saving all come from the parent
 * training classes.
 */
package com.ixsadex.spark.job.ml.jobs;

import com.ixsadex.spark.job.config.ml.LRClassifierTrainingJobConfig;
import com.ixsadex.spark.ml.pipelines.LRModelBuilder;
import com.ixsadex.spark.ml.pipelines.ModelBuilder;
import com.ixsadex.spark.services.ModelStore;

import org.apache.spark.ml.classification.LogisticRegression;
import org.apache.spark.ml.classification.LogisticRegressionModel;

public class LRClassifierTrainingJob extends ClassifierTrainingJob<LRClassifierTrainingJobConfig,LogisticRegression,LogisticRegressionModel> {
    public LRClassifierTrainingJob(String jobId, LRClassifierTrainingJobConfig jobConfig, ModelStore modelStore) {
        super(jobId, jobConfig, modelStore);
    }

    @Override
    protected ModelBuilder<LRClassifierTrainingJobConfig,LogisticRegression,LogisticRegressionModel> getClassifierBuilder() {
        // A new builder is made on each call, from the config held by this job.
        return new LRModelBuilder(jobConfig);
    }
}
