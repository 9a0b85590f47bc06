/*
 * Splits a text field into an array of one-character strings. The factory, registered as
 * "char_tokenizer", builds it from the configured input and output field names.
 */
package com.ixsadex.spark.ml.mleap.feature.tensorflow

import com.ixsadex.spark.ml.{MLInputOutput, MLOptionalValue}

class CharLevelTokenizerTransformer(inputField: String, outputField: String)
  extends MLInputOutputTransformer(inputField, outputField) {

  override def transform(row: MLInputOutput): MLInputOutput = {
    val inputText: String = row.get(inputField).getString
    // Works per UTF-16 char, so a surrogate pair becomes two separate strings. An empty input
    // gives an empty array.
    val tokens = inputText.map(c => String.valueOf(c)).toArray
    MLInputOutput(row.data + (outputField -> MLOptionalValue.from(tokens)))
  }
}

class CharLevelTokenizerTransformerFactory extends MLInputOutputTransformerFactory {

  override def create(context: MLInputOutputTransformerFactoryContext, config: Map[String, Any]): MLInputOutputTransformer = {
    val (inputField, outputField) = getInputOutputFields(config)
    new CharLevelTokenizerTransformer(inputField, outputField)
  }

  override def name: String = "char_tokenizer"
}
