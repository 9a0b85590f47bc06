package com.ixsadex.spark.ml.mleap.feature.tensorflow

import java.io.File

import com.fasterxml.jackson.databind.ObjectMapper
import com.ixsadex.spark.ml.{MLInputOutput, MLOptionalValue}

import scala.collection.mutable
import scala.collection.JavaConverters._

/**
  * Transforms the input array of string terms to an array of double indexes into the term dictionary.
  * @param inputField field to get the string tokens from
  * @param outputField field to write the token indexes to
  * @param dictionary map of term to index; should contain an oov index
  * @param oovIndex which index is out-of-vocabulary
  * @param oovNormalizeTokens replace oov tokens with stripped to lower tokens
  */
class StringToIndexTransformer(inputField: String,
                               outputField: String,
                               var dictionary: Map[String,Int],
                               oovIndex: Int,
                               oovNormalizeTokens: Boolean = true)
  extends MLInputOutputTransformer(inputField: String, outputField: String) {

  // make sure the dictionary contains an entry that points to an OOV token
  dictionary = dictionary.toMap.withDefaultValue(oovIndex)

  override def transform(row: MLInputOutput): MLInputOutput = {
    var tokens = row.get(inputField).getStrings
    if (oovNormalizeTokens)
      tokens = normalizeTokens(tokens)
    // Unknown tokens get oovIndex from the map default instead of throwing. Indexes are emitted as
    // doubles.
    val indexes = tokens.map(dictionary(_).toDouble)
    MLInputOutput(row.data + (outputField -> MLOptionalValue.from(indexes)))
  }

  def normalizeTokens(tokens: Array[String],
                      alphaSplit: Boolean = true, // set to false to not split on non-alpha chars
                      lower: Boolean = true,
                      strip: Boolean = true):Array[String] = {

    val processed_tokens = mutable.ListBuffer[String]()
    for (token <- tokens) {
      // contains ignores the default value, so it checks only real keys. Known tokens pass through
      // unchanged, and only unknown ones are normalized.
      if (!dictionary.contains(token)) {
        if (alphaSplit) {
          // Non-letters, including digits, act as separators. For example, "don't!!" becomes "don"
          // and "t", and "123" yields nothing. The output array can therefore be shorter or longer
          // than the input.
          for (split_token <- token.split("[^a-zA-Z]+")) {
            val processed_token = processToken(split_token, lower, strip)
            if (processed_token.nonEmpty) {
              processed_tokens += processed_token
            }
          }
        } else {
          val processed_token = processToken(token, lower, strip)
          if (processed_token.nonEmpty) {
            processed_tokens += processed_token
          }
        }
      } else {
        processed_tokens += token
      }
    }
    processed_tokens.toArray
  }

  def processToken(token: String, lower: Boolean = true, strip: Boolean = true):String = {
    var processed_token = token
    // Each step runs only while the token is still unknown, so processing stops at the first form
    // found in the dictionary.
    if (lower && !dictionary.contains(processed_token))
      processed_token = processed_token.toLowerCase
    if (strip && !dictionary.contains(processed_token)) { // more aggressive
      processed_token = processed_token.replaceAll("(.)\\1{2,}", "$1$1") // coool -> cool
      if (!dictionary.contains(processed_token))
        // Applied only when the two-letter collapse missed. "coool" becomes "cool", then "col" if
        // "cool" is also absent.
        processed_token = processed_token.replaceAll("(.)\\1{1,}", "$1") // soon -> son
    }
    processed_token
  }
}

class StringToIndexTransformerFactory() extends MLInputOutputTransformerFactory {
  override def name: String = "string_to_index"
  val objectMapper = new ObjectMapper()

  /**
    * Creates an index transformer that looks up the index of a string token in a term dictionary.
    *
    * @param context file resource getter
    * @param config  configuration for the transformer
    * @return
    */
  override def create(context: MLInputOutputTransformerFactoryContext,
                      config: Map[String, Any]): MLInputOutputTransformer = {

    val (inputField, outputField) = getInputOutputFields(config)

    val termDictionaryFilename: String = getRequiredField(config, "term_dictionary_filename")
    // The file is a JSON object mapping each term to an integer index. The path is resolved
    // against context.baseDir.
    val termDictionary: Map[String, Int] = objectMapper.readValue(new File(context.baseDir, termDictionaryFilename), classOf[java.util.Map[String,Int]]).asScala.toMap

    // Index 0 is used for out-of-vocabulary tokens unless "oov_index" is set.
    val oovIndexInt = getIntField(config, "oov_index", 0)
    val oovNormalizeTokens = getBooleanField(config, "oov_normalize_tokens", true)

    new StringToIndexTransformer(inputField, outputField, termDictionary, oovIndexInt, oovNormalizeTokens)
  }
}
