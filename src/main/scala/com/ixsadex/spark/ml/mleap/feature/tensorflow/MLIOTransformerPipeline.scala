/*
 * Runs a row through the transformers in sequence order, each one receiving the previous one's
 * output; the companion object builds a one-step pipeline that passes rows through unchanged.
 */
package com.ixsadex.spark.ml.mleap.feature.tensorflow

import com.ixsadex.spark.ml.MLInputOutput

class MLIOTransformerPipeline(transformers: Seq[MLInputOutputTransformer]) {
  def transform(row: MLInputOutput): MLInputOutput = {
    var currentRow = row
    transformers.foreach { transformer =>
      currentRow = transformer.transform(currentRow)
    }
    currentRow
  }

  /**
   * head and last throw if the sequence is empty, and the no-op pipeline reports empty field
   * names.
   */
  def getInputField: String = transformers.head.inputField

  def getOutputField: String = transformers.last.outputField
}

object MLIOTransformerPipeline {
  /**
  *
  * @return a pipeline that contains a single no-op transformer.
  */
  def createNoopTransformerPipeline: MLIOTransformerPipeline = {
    new MLIOTransformerPipeline(Seq(new NoopTransformer("", "")))
  }
}
