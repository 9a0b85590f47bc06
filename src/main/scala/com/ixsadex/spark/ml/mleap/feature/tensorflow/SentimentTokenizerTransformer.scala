package com.ixsadex.spark.ml.mleap.feature.tensorflow

import com.ixsadex.spark.ml.{MLInputOutput, MLOptionalValue}

/**
 * Tokenizes text for sentiment models: lowercased, with HTML line breaks removed, contractions
 * split off ("don't" gives "do", "n't") and punctuation kept as tokens of its own, since "!" or
 * "?" carry sentiment.
 */
class SentimentTokenizerTransformer(inputField: String, outputField: String)
  extends MLInputOutputTransformer(inputField, outputField) {

  override def transform(row: MLInputOutput): MLInputOutput = {
    val inputText: String = row.get(inputField).getString
    MLInputOutput(row.data + (outputField -> MLOptionalValue.from(SentimentTokenizerTransformer.tokenize(inputText))))
  }
}

object SentimentTokenizerTransformer {
  private val Token = """n't|'[a-z]+|[\p{L}\p{N}]+(?=n't)|[\p{L}\p{N}]+|[^\s\p{L}\p{N}]""".r

  def tokenize(text: String): Array[String] = {
    if (text == null) return Array.empty
    val cleaned = text.toLowerCase.replaceAll("<br\\s*/?>", " ")
    Token.findAllIn(cleaned).toArray
  }
}
