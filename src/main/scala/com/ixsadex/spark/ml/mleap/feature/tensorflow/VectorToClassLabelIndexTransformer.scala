/*
 * Takes the position of the largest vector element as the class index and stores it as a scalar
 * under the output field.
 */
package com.ixsadex.spark.ml.mleap.feature.tensorflow

import com.ixsadex.spark.ml.{MLInputOutput, MLOptionalValue}

class VectorToClassLabelIndexTransformer(inputField: String, outputField: String)
  extends MLInputOutputTransformer(inputField, outputField) {
  override def transform(row: MLInputOutput): MLInputOutput = {
    val vector = row.get(inputField).getVector
    // For [0.1, 0.7, 0.2] this yields 1. On ties maxBy keeps the first maximum, and an empty
    // vector throws.
    val maxIndex = vector.indices.maxBy(vector)
    new MLInputOutput(row.data + (outputField -> MLOptionalValue.scalar(maxIndex)))
  }
}

class VectorToClassLabelIndexTransformerFactory extends MLInputOutputTransformerFactory {
  override def create(context: MLInputOutputTransformerFactoryContext, config: Map[String, Any]): MLInputOutputTransformer = {
    val (inputField, outputField) = getInputOutputFields(config)
    new VectorToClassLabelIndexTransformer(inputField, outputField)
  }

  override def name: String = "vector_to_class_label_index"
}
