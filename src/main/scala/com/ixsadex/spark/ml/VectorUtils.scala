package com.ixsadex.spark.ml

import org.apache.spark.ml.linalg.SparseVector

object VectorUtils {

  /**
    * Accumulates the given sparse vector onto the given dense representation.
    * @param sparse data to accumulate
    * @param rawDense where to accumulate
    * @return current accumulate array
    */
  def accumulateSparseOntoDense(sparse: SparseVector, rawDense: Array[Double]):Array[Double] = {
    // Mutates rawDense in place; a sparse index past its length throws.
    sparse.foreachActive {
      (i, v) => rawDense(i) += v
    }
    rawDense
  }
}
