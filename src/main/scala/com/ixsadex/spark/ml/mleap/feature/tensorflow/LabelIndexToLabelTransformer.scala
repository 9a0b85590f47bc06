/*
 * Maps a numeric class index back to its label. The labels come from a JSON array file, resolved
 * against the factory context's base directory. Each transformed row also carries the full label
 * list under the fixed key "labels".
 */
package com.ixsadex.spark.ml.mleap.feature.tensorflow

import java.io.File

import com.fasterxml.jackson.databind.ObjectMapper
import com.ixsadex.spark.ml.{MLInputOutput, MLOptionalValue}

import scala.collection.JavaConverters._

class LabelIndexToLabelTransformer(inputField: String, outputField: String, inputLabels: List[String], 
                                   unknownLabel: String = LabelIndexToLabelTransformer.DefaultUnknownLabel)
  extends MLInputOutputTransformer(inputField, outputField) {

  // Position of each label -> label; indexes outside the list map to unknownLabel
  val indexToLabel: Map[Int, String] = inputLabels.zipWithIndex.map(_.swap).toMap.withDefaultValue(unknownLabel)

  override def transform(row: MLInputOutput): MLInputOutput = {
    // The double is truncated toward zero, so 2.9 becomes 2. A negative or too-large index falls
    // through to unknownLabel.
    val inputIndex = row.get(inputField).getDouble.toInt
    val label = indexToLabel(inputIndex)
    // Always writes "labels", overwriting any field of that name already in the row.
    MLInputOutput(row.data + (outputField -> MLOptionalValue.from(label)) +
      ("labels" -> MLOptionalValue.from(inputLabels)))
  }
}

class LabelIndexToLabelTransformerFactory extends MLInputOutputTransformerFactory {
  val objectMapper = new ObjectMapper()

  override def create(context: MLInputOutputTransformerFactoryContext, config: Map[String, Any]): MLInputOutputTransformer = {
    val (inputField, outputField) = getInputOutputFields(config)

    val labelsFilename = getRequiredField(config, "labels_filename")
    // The file must hold a JSON array of strings. Its order defines the index mapping, so with
    // ["a","b"], index 1 maps to "b".
    val labels: List[String] = objectMapper.readValue(new File(context.baseDir, labelsFilename), classOf[java.util.List[String]]).asScala.toList

    // A non-string "unknown_label" value fails here with a ClassCastException.
    val unknownLabel = config.getOrElse("unknown_label", LabelIndexToLabelTransformer.DefaultUnknownLabel).asInstanceOf[String]

    new LabelIndexToLabelTransformer(inputField, outputField, labels, unknownLabel)
  }

  override def name: String = "label_index_to_label"
}

object LabelIndexToLabelTransformer {
  val DefaultUnknownLabel = "UNKNOWN"
}
