/*
 * Turns a text field into an array of its UTF-8 byte values as doubles. The factory reads the
 * input and output field names from config and builds the transformer under the name
 * "byte_tokenizer".
 */
package com.ixsadex.spark.ml.mleap.feature.tensorflow

import java.nio.charset.StandardCharsets

import com.ixsadex.spark.ml.{MLInputOutput, MLOptionalValue}

class ByteTokenizerTransformer(inputField: String, outputField: String)
  extends MLInputOutputTransformer(inputField, outputField) {

  override def transform(row: MLInputOutput): MLInputOutput = {
    val inputText: String = row.get(inputField).getString
    // Each UTF-8 byte of the input becomes one (signed) double value
    val indexes = inputText.getBytes(StandardCharsets.UTF_8).map(_.toDouble)
    // Adds the result to the row's map, replacing any existing output value. For example, "é"
    // yields [-61.0, -87.0].
    MLInputOutput(row.data + (outputField -> MLOptionalValue.from(indexes)))
  }
}

class ByteTokenizerTransformerFactory extends MLInputOutputTransformerFactory {

  override def create(context: MLInputOutputTransformerFactoryContext, config: Map[String, Any]): MLInputOutputTransformer = {
    val (inputField, outputField) = getInputOutputFields(config)
    new ByteTokenizerTransformer(inputField, outputField)
  }

  override def name: String = "byte_tokenizer"
}
