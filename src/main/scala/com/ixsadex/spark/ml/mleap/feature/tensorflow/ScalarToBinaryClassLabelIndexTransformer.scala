package com.ixsadex.spark.ml.mleap.feature.tensorflow

import com.ixsadex.spark.ml.{MLInputOutput, MLOptionalValue}

/**
  * Supports converting a probability (aka "scalar") prediction to a binary class label index based on a threshold.
  * @param inputField scalar field holding the probability predicted for the class at index 1 (positive)
  * @param outputField field to write the class index to
  * @param threshold threshold use to determine the class -- if prediction > threshold, then class = 1 else 0
  */
class ScalarToBinaryClassLabelIndexTransformer(inputField: String,
                                               outputField: String,
                                               threshold: Double = 0.5d)
  extends MLInputOutputTransformer(inputField: String, outputField: String) {

  override def transform(row: MLInputOutput): MLInputOutput = {
    val probability = row.get(inputField).getDouble
    // Comparison is strict, so a probability equal to the threshold maps to 0. With the default
    // 0.5, an input of 0.5 gives 0 and 0.51 gives 1.
    val classIndex = if (probability > threshold) 1 else 0
    // Adding to the map replaces any existing value under outputField. The input field is kept.
    MLInputOutput(row.data + (outputField -> MLOptionalValue.scalar(classIndex)))
  }
}

class ScalarToBinaryClassLabelIndexTransformerFactory() extends MLInputOutputTransformerFactory {
  override def name: String = "scalar_to_binary_class_label_index"

  /**
    * Creates a transformer that maps a probability to a binary class label index.
    *
    * @param context file resource getter
    * @param config  configuration for the transformer
    * @return
    */
  override def create(context: MLInputOutputTransformerFactoryContext,
                      config: Map[String, Any]): MLInputOutputTransformer = {

    val (inputField, outputField) = getInputOutputFields(config)
    // Falls back to the same 0.5 default as the constructor when the "threshold" key is absent.
    val threshold = getDoubleField(config, "threshold", 0.5d)
    new ScalarToBinaryClassLabelIndexTransformer(inputField, outputField, threshold)
  }
}
