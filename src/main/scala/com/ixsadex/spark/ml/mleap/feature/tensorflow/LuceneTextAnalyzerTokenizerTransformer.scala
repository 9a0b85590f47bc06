/*
 * Tokenizes a text field with a LuceneTextAnalyzer built from a schema string. The factory takes
 * the schema either inline from config or from a file resolved against the context's base
 * directory. The resulting tokens are stored under the output field.
 */
package com.ixsadex.spark.ml.mleap.feature.tensorflow

import java.io.File
import java.nio.charset.Charset

import com.ixsadex.spark.analysis.LuceneTextAnalyzer
import com.ixsadex.spark.ml.{MLInputOutput, MLOptionalValue}
import org.apache.commons.io.FileUtils
import org.apache.commons.lang3.StringUtils

class LuceneTextAnalyzerTokenizerTransformer(inputField: String, outputField: String, luceneAnalyzerSchema: String)
  extends MLInputOutputTransformer(inputField, outputField) {

  /**
   * Built once per transformer and reused for every row.
   */
  val luceneAnalyzer = new LuceneTextAnalyzer(luceneAnalyzerSchema)

  override def transform(row: MLInputOutput): MLInputOutput = {
    val inputText: String = row.get(inputField).getString
    // The "N/A" argument is the field name passed to the analyzer. The schema decides how that
    // name affects the analysis.
    val tokens = luceneAnalyzer.analyze("N/A", inputText)
    MLInputOutput(row.data + (outputField -> MLOptionalValue.from(tokens)))
  }
}

class LuceneTextAnalyzerTokenizerTransformerFactory extends MLInputOutputTransformerFactory {
  val PropertyAnalyzerSchema = "analyzer_schema"
  val PropertyAnalyzerSchemaFilename = "analyzer_schema_filename"

  override def create(context: MLInputOutputTransformerFactoryContext, config: Map[String, Any]): MLInputOutputTransformer = {
    val (inputField, outputField) = getInputOutputFields(config)

    val msg =
      s"""Error when creating transformer with name = "${name}":
         Either "${PropertyAnalyzerSchema}" or "${PropertyAnalyzerSchemaFilename}" must be set and non-empty!"""

    // Checks only that a key is present, not that its value is non-empty. If neither key is
    // present, it throws IllegalArgumentException with msg.
    require(config.contains(PropertyAnalyzerSchema) || config.contains(PropertyAnalyzerSchemaFilename), msg)

    // A schema file, when given, takes precedence over an inline schema
    var analyzerSchema: String = config.getOrElse(PropertyAnalyzerSchema, "").asInstanceOf[String]
    val analyzerSchemaFilename: String = config.getOrElse(PropertyAnalyzerSchemaFilename, "").asInstanceOf[String]
    // A blank or missing filename keeps the inline schema. If both values are empty, an empty
    // schema is passed on.
    if (StringUtils.isNotBlank(analyzerSchemaFilename)) {
      // Reads the whole file as UTF-8 and replaces any inline schema.
      analyzerSchema = FileUtils.readFileToString(new File(context.baseDir, analyzerSchemaFilename), Charset.forName("utf8"))
    }

    new LuceneTextAnalyzerTokenizerTransformer(inputField, outputField, analyzerSchema)
  }

  override def name: String = "lucene_analyzer_tokenizer"
}
