/*
 * Converts a tensor in a row into a vector of doubles under the output field. Optionally it keeps
 * only the trailing values, which strips the leading zero padding that the vector-to-tensor step
 * added, using the length that step recorded.
 */
package com.ixsadex.spark.ml.mleap.feature.tensorflow

import com.ixsadex.spark.ml.mleap.feature.tensorflow.VectorToTensorTransformer.InputVectorLengthFieldName
import com.ixsadex.spark.ml.{MLInputOutput, MLOptionalValue}

class TensorToVectorTransformer(inputField: String, outputField: String, resizeToInputLength: Boolean = false)
  extends MLInputOutputTransformer(inputField, outputField) {

  override def transform(row: MLInputOutput): MLInputOutput = {
    val tensor = row.get(inputField).getTensor
    var rawValues = tensor.rawValues
    if (resizeToInputLength) {
      val inputLength = row.get(InputVectorLengthFieldName).getDouble
      // Keeps the last inputLength values: 128 raw values with input_length 100 give slice(28,
      // 128). A larger length makes the start negative, which slice clamps to 0.
      rawValues = rawValues.slice(rawValues.length - inputLength.toInt, rawValues.length)
    }
    new MLInputOutput(row.data + (outputField -> MLOptionalValue.vector(rawValues.map(_.toDouble))))
  }

}

class TensorToVectorTransformerFactory extends MLInputOutputTransformerFactory {
  override def create(context: MLInputOutputTransformerFactoryContext, config: Map[String, Any]): MLInputOutputTransformer = {
    val (inputField, outputField) = getInputOutputFields(config)
    // The config value must be a String such as "true"; any other value fails the cast or
    // toBoolean.
    val resizeToInputLength = config.getOrElse("resize_to_input_length", "false").asInstanceOf[String].toBoolean
    new TensorToVectorTransformer(inputField, outputField, resizeToInputLength)
  }

  override def name: String = "tensor_to_vector"
}
