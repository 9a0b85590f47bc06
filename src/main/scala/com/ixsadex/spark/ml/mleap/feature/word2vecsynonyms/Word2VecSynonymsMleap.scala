/*
 * Exposes the synonyms model as an MLeap SimpleTransformer, so rows at runtime pass through the
 * model one sentence at a time, with the shape binding its columns.
 */
package com.ixsadex.spark.ml.mleap.feature.word2vecsynonyms

import ml.combust.mleap.core.types._
import ml.combust.mleap.runtime.frame.{SimpleTransformer, Transformer}
import ml.combust.mleap.runtime.function.UserDefinedFunction

case class Word2VecSynonymsMleap(override val uid: String = Transformer.uniqueName(Word2VecSynonymsMleapModel.WORD2VEC_SYNONYM_MODEL),
                                 override val shape: NodeShape,
                                 override val model: Word2VecSynonymsMleapModel) extends SimpleTransformer {

  /**
   * Each row's string sequence goes straight to model.apply, and the string it returns becomes the
   * output value.
   */
  override val exec: UserDefinedFunction = (sen: Seq[String]) => model(sen)
}
