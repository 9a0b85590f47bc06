/*
 * Pairs a Spark mllib Word2VecModel with a feature count as an MLeap model; applying it hands
 * both, with the sentence, to the shared w2vFn, turning a string sequence into one string.
 */
package com.ixsadex.spark.ml.mleap.feature.word2vecsynonyms

import ml.combust.mleap.core.Model
import ml.combust.mleap.core.types._
import org.apache.spark.ml.feature.Word2VecSynonymsModel.w2vFn
import org.apache.spark.mllib.feature.Word2VecModel

case class Word2VecSynonymsMleapModel(model: Word2VecModel,
                                      numFeatures: Int) extends Model {

  def apply(sentence: Seq[String]): String = w2vFn(model, numFeatures, sentence)

  /**
   * The input is a list of strings and the output a single string, matching apply's signature so
   * the transformer's function fits both schemas.
   */
  override def inputSchema: StructType = StructType("input" -> ListType.String).get

  override def outputSchema: StructType = StructType("output" -> ScalarType.String).get
}

object Word2VecSynonymsMleapModel {
  val WORD2VEC_SYNONYM_MODEL = "w2vSynonyms"
}
