/*
 * Defines the run of a model-training job. run loads the data, concatenates the fields to
 * vectorize into one column and splits it 80/20 with the configured seed. It then either loads the
 * existing model for the id or trains on the 80% part, applies and evaluates the model through
 * utilizeModel, and saves it only if the store has no model with that id. The per-class accuracies
 * become the job result. Subclasses supply loading, training, applying and saving, passing the
 * model type M between these steps.
 */
package com.ixsadex.spark.job.ml.jobs;

import com.google.common.base.Throwables;
import com.ixsadex.apollo.spark.SparkJobResult;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.config.ml.MLTrainingSparkJobConfig;
import com.ixsadex.spark.ml.pipelines.ModelMetrics;
import com.ixsadex.spark.services.ModelStore;
import com.ixsadex.spark.util.DatasetLoader;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.JavaConversions;

public abstract class MLTrainingSparkJob<M,C extends MLTrainingSparkJobConfig> extends SparkJob<C> {

    private static final Logger LOG = LoggerFactory.getLogger(MLTrainingSparkJob.class);

    protected final ModelStore modelStore;

    public MLTrainingSparkJob(String jobId, C jobConfig, ModelStore modelStore) {
        super(jobId, jobConfig);
        this.modelStore = modelStore;
    }

    protected abstract Dataset<Row> loadTrainingData(JavaSparkContext sparkContext);

    protected abstract M train(Dataset<Row> trainingData);

    protected abstract ModelMetrics utilizeModel(M model, Dataset<Row> trainingData, Dataset<Row> testData);

    protected abstract M loadModel(Dataset<Row> trainingData) throws Exception;

    protected abstract void saveModelAsMleapBundle(Dataset<Row> testData, M model, ModelMetrics result, SparkContext sc) throws Exception;

    protected abstract void saveModel(Dataset<Row> trainingData, M model, ModelMetrics result, SparkContext sc) throws Exception;

    /**
     * Both this and the config's serializeAsMleap must be true for the MLeap bundle path;
     * overriding it to false makes run always use saveModel.
     */
    protected Boolean saveModelAsLeapFrame() {
        return true;
    }

    @Override
    public SparkJobResult run(JavaSparkContext sparkContext) {

        // Training the model
        Dataset<Row> trainingData = this.loadTrainingData(sparkContext);

        // Take fields to concat and vectorize, put them into a concat field
        trainingData = DatasetLoader.concatMultipleInput(trainingData, jobConfig.getFieldToVectorize(), jobConfig.getConcatField());

        // Splitting it up into test data and training data according to an 80/20 rule.
        Dataset<Row>[] randomSplit = trainingData.randomSplit(new double[] { 0.8, 0.2 }, jobConfig.getRandomSeed());

        M model = null;
        try {

            // An existing model id takes precedence, so no training happens and the stored model
            // is evaluated on the new split.
            if (modelStore.modelExists(jobConfig.getModelId())) {
                model = loadModel(trainingData);
            } else {
                model = train(randomSplit[0]);
            }

        } catch (Exception e) {
            // Throwables.propagate rethrows unchecked exceptions as they are and wraps checked
            // ones in RuntimeException, so a failed load or train ends the run here.
            Throwables.propagate(e);
        }

        // Applying the model we just trained
        ModelMetrics result = utilizeModel(model, randomSplit[0], randomSplit[1]);

        try {
            // The store is checked again, so a model loaded above is never written back, and a
            // newly trained one is saved under its id.
            if (!modelStore.modelExists(jobConfig.getModelId())) {
                LOG.info("saving new model {} to blobstore", jobConfig.getModelId());
                // BooleanUtils.isTrue treats a null serializeAsMleap as false.
                if (saveModelAsLeapFrame() && BooleanUtils.isTrue(jobConfig.serializeAsMleap)) {
                    // The bundle path gets the 20% test split; saveModel gets the full
                    // concatenated data.
                    saveModelAsMleapBundle(randomSplit[1], model, result, sparkContext.sc());
                } else {
                    saveModel(trainingData, model, result, sparkContext.sc());
                }
            } else {
                LOG.info("model with id {} already in blobstore, not overwriting", jobConfig.getModelId());
            }
        } catch (Exception e) {
            Throwables.propagate(e);
        }

        LOG.info("Result was: " + result.toString());
        SparkJobResult sparkJobResult = new SparkJobResult(jobConfig.getId(), jobRunId, null);

        // add results for all classes we're interested in
        sparkJobResult.addAdditionalProperty("classAccuracies", toJava(result.classAccuracies()));
        return sparkJobResult;
    }

    private Map<String, Object> toJava(scala.collection.immutable.Map<String, Object> map) {
        // Copies the Scala map's entries into a HashMap, so the result holds a plain Java map
        // instead of a wrapper over the Scala map.
        return new HashMap<>(JavaConversions.mapAsJavaMap(map));
    }

}
