/*
 * Fills in the training-job steps for Spark ML models. Training data comes from an
 * MLPipelineJobHelper built from the job config, existing models are read from the model store by
 * model id, and trained models are saved either as an MLeap bundle or as a plain Spark ML pipeline
 * model. Both save paths attach the predicted-label field and the concat field names as metadata.
 * utilizeModel may write the model's output over all data to an output collection, then returns
 * the test-set evaluation.
 */
package com.ixsadex.spark.job.ml.jobs;

import com.ixsadex.spark.job.config.ml.MLTrainingSparkJobConfig;
import com.ixsadex.spark.ml.MLPipelineJobHelper;
import com.ixsadex.spark.ml.pipelines.ModelEvaluator;
import com.ixsadex.spark.ml.pipelines.ModelMetrics;
import com.ixsadex.spark.ml.pipelines.ModelTrainer;
import com.ixsadex.spark.services.ModelStore;

import java.util.HashMap;
import java.util.Map;

import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.ml.Model;
import org.apache.spark.ml.bundle.SparkBundleContext;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MLPipelineTrainingSparkJob<C extends MLTrainingSparkJobConfig> extends MLTrainingSparkJob<Model<?>,C>{

    private static final Logger LOG = LoggerFactory.getLogger(MLTrainingSparkJob.class);

    private final MLPipelineJobHelper jobHelper;

    public MLPipelineTrainingSparkJob(String jobId, C jobConfig, ModelStore modelStore) {
        super(jobId, jobConfig, modelStore);
        jobHelper = new MLPipelineJobHelper(jobConfig);
    }

    /**
     * The data argument is not used; the model comes from the store by model id alone.
     */
    protected Model<?> loadModel(Dataset<Row> trainingData) throws Exception {
        return modelStore.loadSparkMLPipelineModel(jobConfig.getModelId());
    }

    protected void saveModelAsMleapBundle(Dataset<Row> testData, Model<?> model, ModelMetrics result, SparkContext sc) throws Exception {
        // Saving the model as a MLeap Bundle
        Map<String, String> metadata = new HashMap<>();
        // These key names match the spec keys SparkMLTransformerModel.init reads:
        // predictedLabelFieldName sets its prediction column and featureField builds its row
        // schema.
        metadata.put("predictedLabelFieldName", jobConfig.getPredictedLabelField());
        metadata.put("featureField", jobConfig.getConcatField());


        // transformed data
        testData = ModelTrainer.dropNulls(testData, jobConfig).limit(10);
        // The bundle context is given a transformed sample of at most 10 rows, with nulls dropped,
        // rather than the whole test split.
        Dataset<Row> transformedData = model.transform(testData.limit(10));
        SparkBundleContext sbc = SparkBundleContext.defaultContext().withDataset(transformedData);

        modelStore.saveAsMleapBundle(sbc, jobConfig.getModelId(), model, metadata);
    }

    protected void saveModel(Dataset<Row> trainingData, Model<?> model, ModelMetrics result, SparkContext sc) throws Exception {
        // Non mleap

        Map<String, String> metadata = new HashMap<>();
        metadata.put("predictedLabelFieldName", jobConfig.getPredictedLabelField());
        metadata.put("featureField", jobConfig.getConcatField());

        modelStore.saveSparkMLPipelineModel(sc, jobConfig.getModelId(), model, metadata);

    }

    @Override
    protected Dataset<Row> loadTrainingData(JavaSparkContext sparkContext) {
        return jobHelper.loadTrainingData();
    }

    protected ModelMetrics utilizeModel(Model<?> model, Dataset<Row> trainingData, Dataset<Row> testData) {
        // Applying the model we just trained
        if (jobConfig.getOutputCollection() != null && !jobConfig.getOutputCollection().isEmpty()) {
            // Reached only when the output collection is non-null and non-empty.
            LOG.info("applying model to input data to save back to output collection {}", jobConfig.getOutputCollection());
            // Training and test splits are joined so every row of the loaded data is scored and
            // saved.
            jobHelper.saveDF(model.transform(trainingData.union(testData)));
        } else {
            LOG.info("no output collection specified in model training config for training job {}", jobConfig.getModelId());
        }

        // Metrics come from the test split only, so the reported accuracy is not measured on rows
        // the model was trained on.
        return ModelEvaluator.evaluate(model, jobConfig, testData);
    }
}
