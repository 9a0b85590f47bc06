/*
 * Collects every setting for a random forest text classification job as named parameters with
 * defaults, so callers set only what differs, and turns them into a
 * RandomForestsClassifierJobConfig through build(). The builder holds no state besides these
 * fields, so build() can be called repeatedly and each call creates a fresh config from the
 * current values.
 */
package com.ixsadex.spark.ml.pipelines

import com.ixsadex.spark.job.config.ml.RandomForestsClassifierJobConfig
import com.ixsadex.spark.ml.AnalyzerSchemasHolder

/**
 * Settings that the config receives as java.lang.Integer are declared boxed here so they pass
 * straight through. The tree defaults (depth 5, 32 bins, 20 trees) become the center values of
 * RandomForestBuilder's grid, and extraConfigOptions defaults to null and is handed to the config
 * unchanged.
 */
case class RandomForestConfigBuilder(
                                  trainingCollection: String = "",
                                  id: String = "rf_model_builder",
                                  modelId: String = "dummy_rf_model_id",
                                  analyzerConfig: String = AnalyzerSchemasHolder.noHTMLstdAnalyzerSchema,
                                  withIdf: Boolean = true,
                                  norm: java.lang.Integer = 2,
                                  w2vDim: java.lang.Integer = 0,
                                  w2vWindowSize: java.lang.Integer = 8,
                                  w2vMaxSentenceLength: java.lang.Integer = 1000,
                                  w2vStepSize: Double = 0.025,
                                  w2vMaxIter: java.lang.Integer = 1,
                                  minDF: Double = 0.0,
                                  maxDF: Double = 1.0,
                                  dataFormat: String = "solr",
                                  trainingDataFilterQuery: String = "*:*",
                                  trainingDataSamplingPct : Double = 1.0,
                                  extraConfigOptions: java.util.Map[String, String] = null,
                                  outputCollection: String = "",
                                  overwriteOutput: Boolean = true,
                                  labelField: String = "label",
                                  fieldToVectorize: String = "content_txt",
                                  sourceFields: String = "",
                                  predictedLabelField: String = "predictedLabel",
                                  maxDepth : java.lang.Integer = 5,
                                  maxBins : java.lang.Integer =  32,
                                  numTrees: java.lang.Integer = 20,
                                  gridSearch: Boolean = false,
                                  evaluationMetricType : String = "multiclass",
                                  minTrainginSamplesPerClass : Int = 50,
                                  autobalance : Boolean = false) {

  /**
   * Several fields are renamed on the way: dataFormat becomes trainingDataFormat,
   * extraConfigOptions becomes trainingCollectionSolrParams, and fieldToVectorize becomes
   * contentFieldName.
   */
  def build() : RandomForestsClassifierJobConfig = {
    // The remaining arguments are fixed and cannot be changed through this builder: seed 1234, a
    // dummy prediction field named Other that is always generated, shouldTrain set to true, and k
    // of 200, so every config built here carries the same random seed.
    new RandomForestsClassifierJobConfig(
      id = id,
      modelId = modelId,
      analyzerConfig = analyzerConfig,
      withIdf = withIdf,
      norm = norm,
      w2vDim = w2vDim,
      w2vWindowSize = w2vWindowSize,
      w2vMaxSentenceLength = w2vMaxSentenceLength,
      w2vStepSize = w2vStepSize,
      w2vMaxIter = w2vMaxIter,
      minDF = minDF,
      maxDF = maxDF,
      trainingDataFormat = dataFormat,
      trainingCollection = trainingCollection,
      trainingDataFilterQuery = trainingDataFilterQuery,
      trainingDataSamplingPct = trainingDataSamplingPct,
      trainingCollectionSolrParams = extraConfigOptions,
      outputCollection = outputCollection,
      overwriteOutput = overwriteOutput,
      labelField = labelField,
      sourceFields = sourceFields,
      contentFieldName = fieldToVectorize,
      predictedLabelField = predictedLabelField,
      gridSearch = gridSearch,
      evaluationMetricType = evaluationMetricType,
      maxDepth = maxDepth,
      maxBins = maxBins,
      numTrees = numTrees,
      randomSeed = 1234L,
      autobalance = autobalance,
      minTrainginSamplesPerClass = minTrainginSamplesPerClass,
      generateDummyPredictionField = true,
      dummyPredictionFieldName = "Other",
      shouldTrain = true,
      k = 200
    )
  }

}
