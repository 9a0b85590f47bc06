package org.apache.spark.ml.feature

import org.apache.spark.mllib.feature.Word2VecModel

class MLUtil {
}

object MLUtil {
  def getWord2VecModelParams(word2VecModel: Word2VecModel): (Array[Float], Map[String, Int]) =
    (word2VecModel.wordVectors, word2VecModel.wordIndex)

  /**
   * Takes the index first, the reverse of the getter's tuple order.
   */
  def buildWord2VecModel(wordVectors: Array[Float], wordIndex: Map[String, Int]): Word2VecModel =
    new Word2VecModel(wordIndex, wordVectors)
}
