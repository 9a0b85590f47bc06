package com.ixsadex.spark.ml.mleap.feature.tensorflow

import com.ixsadex.spark.ml.MLInputOutput

/**
 * A no-op MLIOTransformer.  its basically a place holder.
 */
class NoopTransformer(inputField: String, outputField: String)
    extends MLInputOutputTransformer(inputField, outputField) {
  /**
   * Returns the same row untouched. The field names are never read.
   */
  override def transform(row: MLInputOutput): MLInputOutput = row
}
