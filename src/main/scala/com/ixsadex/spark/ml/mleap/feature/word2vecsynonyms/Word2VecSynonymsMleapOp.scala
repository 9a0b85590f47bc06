/*
 * Serializes and restores the MLeap-runtime synonyms model to and from a bundle node. store pulls
 * the word vectors and the word-to-index map out of the wrapped model, splits the map into
 * parallel word and index lists, and writes them along with the feature count. load reverses this,
 * rebuilding the map and then the model. The op name is shared with the Spark op, so either
 * runtime can read what the other writes.
 */
package com.ixsadex.spark.ml.mleap.feature.word2vecsynonyms

import com.ixsadex.spark.ml.mleap.feature.word2vecsynonyms.Word2VecSynonymsMleapModel._
import ml.combust.bundle.BundleContext
import ml.combust.bundle.dsl._
import ml.combust.bundle.op.OpModel
import ml.combust.mleap.bundle.ops.MleapOp
import ml.combust.mleap.runtime.MleapContext
import org.apache.spark.ml.feature.MLUtil

import scala.util.Try

class Word2VecSynonymsMleapOp extends MleapOp[Word2VecSynonymsMleap, Word2VecSynonymsMleapModel] {
  override val Model: OpModel[MleapContext, Word2VecSynonymsMleapModel] = new OpModel[MleapContext, Word2VecSynonymsMleapModel] {
    override val klazz: Class[Word2VecSynonymsMleapModel] = classOf[Word2VecSynonymsMleapModel]

    override def opName: String = WORD2VEC_SYNONYM_MODEL

    override def store(model: Model, obj: Word2VecSynonymsMleapModel)
                      (implicit context: BundleContext[MleapContext]): Model = {
      val numFeatures = obj.numFeatures
      val (vectors, wordIndices) = MLUtil.getWord2VecModelParams(obj.model)

      // Unzipping a single sequence keeps each word paired with its index: a map {cat -> 0, dog ->
      // 1} yields words [cat, dog] and indices [0, 1] in matching order.
      val (words, indices) = wordIndices.toSeq.unzip
      model.withValue("words", Value.stringList(words)).
        withValue("indices", Value.longList(indices.map(_.toLong))).
        withValue("word_vectors", Value.floatList(vectors)).
        withValue("num_features", Value.int(numFeatures))
    }

    override def load(model: Model)
                     (implicit context: BundleContext[MleapContext]): Word2VecSynonymsMleapModel = {
      val words = model.value("words").getStringList
      // Without an indices entry, each word gets its list position, so words [a, b] map to 0 and
      // 1.
      val indices = model.getValue("indices").map(_.getLongList.map(_.toInt))
        .getOrElse(words.indices)
      val map = words.zip(indices).toMap
      val wv = model.value("word_vectors")
      // Word vectors may be stored as a float list or as a tensor
      import scala.language.existentials
      // If neither form can be read, get rethrows the tensor failure and the load fails.
      val wordVectors: Array[Float] = Try(wv.getFloatList.toArray)
        .orElse(Try(wv.getTensor[Float].rawValues.asInstanceOf[Array[Float]])).get

      val word2VecModel = MLUtil.buildWord2VecModel(wordVectors, map)
      val numFeatures = model.getValue("num_features").
        getOrElse(Value.int(10)).getInt // Default value as 10
      new Word2VecSynonymsMleapModel(word2VecModel, numFeatures)
    }
  }

  override def model(node: Word2VecSynonymsMleap): Word2VecSynonymsMleapModel = node.model
}
