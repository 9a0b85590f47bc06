/*
 * Converts an mllib Word2VecModel to its flat float vector array and word-to-index map, and
 * rebuilds a model from such a pair.
 */
package org.apache.spark.ml.feature

import org.apache.spark.mllib.feature.{Word2VecModel => MllibWord2VecModel}

class MLUtil {
}

object MLUtil {
  def getWord2VecModelParams(word2VecModel: MllibWord2VecModel): (Array[Float], Map[String, Int]) =
    (word2VecModel.wordVectors, word2VecModel.wordIndex)

  /**
   * The map's indices must point into this vector array, so both should come from the same model.
   */
  def buildWord2VecModel(wordVectors: Array[Float], wordIndex: Map[String, Int]): MllibWord2VecModel =
    new MllibWord2VecModel(wordIndex, wordVectors)
}
