package com.ixsadex.spark.ml.mleap.feature.tensorflow

import com.ixsadex.spark.ml.MLInputOutput

/**
 *  base class of the transformers that turn one MLInputOutput into another
 *
 */
abstract class MLInputOutputTransformer(val inputField: String, val outputField: String) {
  /**
   * The returned row is handed to the next transformer in a pipeline.
   */
  def transform(row: MLInputOutput): MLInputOutput
}
