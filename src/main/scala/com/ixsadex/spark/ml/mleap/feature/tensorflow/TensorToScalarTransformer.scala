package com.ixsadex.spark.ml.mleap.feature.tensorflow

import com.ixsadex.spark.ml.{MLInputOutput, MLOptionalValue}

/**
  * Convert a tensor with one value to a scalar
  * @param inputField holds a tensor with a single value
  * @param outputField scalar field to write to
  */
class TensorToScalarTransformer(inputField: String, outputField: String)
  extends MLInputOutputTransformer(inputField: String, outputField: String) {

  override def transform(row: MLInputOutput): MLInputOutput = {
    val tensor = row.get(inputField).getTensor
    val rawValues = tensor.rawValues
    // Only the element count is checked, not the shape, so a [1,1] tensor passes. Empty or
    // multi-value tensors throw IllegalArgumentException for that row.
    require(rawValues.length == 1, s"Cannot convert tensor to scalar -- expecting tensor of length 1, but was ${rawValues.length}")
    MLInputOutput(row.data + (outputField -> MLOptionalValue.scalar(rawValues(0))))
  }
}

class TensorToScalarTransformerFactory() extends MLInputOutputTransformerFactory {
  override def name: String = "tensor_to_scalar"

  /**
    * Converts a tensor to a scalar (if possible).
    *
    * @param context file resource getter
    * @param config  configuration for the transformer
    * @return
    */
  override def create(context: MLInputOutputTransformerFactoryContext,
                      config: Map[String, Any]): MLInputOutputTransformer = {

    val (inputField, outputField) = getInputOutputFields(config)
    new TensorToScalarTransformer(inputField, outputField)
  }
}
