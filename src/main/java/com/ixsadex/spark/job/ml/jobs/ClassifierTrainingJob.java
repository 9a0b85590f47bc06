/*
 * Supplies the training step for jobs that fit a single classifier: train passes the training
 * split, the job config and the subclass's ModelBuilder to ModelTrainer.trainDataFrame. Subclasses
 * only pick the builder, which fixes the config, estimator and model types through the type
 * parameters.
 */
package com.ixsadex.spark.job.ml.jobs;

import com.ixsadex.spark.job.config.ml.MLTrainingSparkJobConfig;
import com.ixsadex.spark.ml.pipelines.ModelBuilder;
import com.ixsadex.spark.ml.pipelines.ModelTrainer;
import com.ixsadex.spark.services.ModelStore;

import org.apache.spark.ml.Estimator;
import org.apache.spark.ml.Model;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

public abstract class ClassifierTrainingJob<C extends MLTrainingSparkJobConfig, E extends Estimator<M>, M extends Model<M>> extends MLPipelineTrainingSparkJob<C>{


    public ClassifierTrainingJob(String jobId, C jobConfig, ModelStore modelStore) {
        super(jobId, jobConfig, modelStore);
    }

    protected abstract ModelBuilder<C,E,M> getClassifierBuilder();

    @Override
    protected Model<?> train(Dataset<Row> trainingData) {
        return ModelTrainer.trainDataFrame(trainingData, jobConfig, getClassifierBuilder());
    }
}
