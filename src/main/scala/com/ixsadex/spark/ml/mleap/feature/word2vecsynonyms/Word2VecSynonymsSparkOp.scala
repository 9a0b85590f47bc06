/*
 * Serializes and restores the Spark-side synonyms model. It writes the same words, indices,
 * word_vectors and num_features entries under the same op name as the MLeap op, so bundles move
 * between runtimes. The Spark model's related-term count is stored in num_features and restored
 * through setNumRelatedTerms. sparkLoad rebuilds a model under a given uid, and the input and
 * output ports are bound to the model's input and output columns.
 */
package com.ixsadex.spark.ml.mleap.feature.word2vecsynonyms

import com.ixsadex.spark.ml.mleap.feature.word2vecsynonyms.Word2VecSynonymsMleapModel._
import ml.combust.bundle.BundleContext
import ml.combust.bundle.dsl._
import ml.combust.bundle.op.OpModel
import org.apache.spark.ml.bundle.{ParamSpec, SimpleParamSpec, SimpleSparkOp, SparkBundleContext}
import org.apache.spark.ml.feature.{MLUtil, Word2VecSynonymsModel}

import scala.util.Try

class Word2VecSynonymsSparkOp extends SimpleSparkOp[Word2VecSynonymsModel] {

  override val Model: OpModel[SparkBundleContext, Word2VecSynonymsModel] = new OpModel[SparkBundleContext, Word2VecSynonymsModel] {
    override val klazz: Class[Word2VecSynonymsModel] = classOf[Word2VecSynonymsModel]

    override def opName: String = WORD2VEC_SYNONYM_MODEL

    override def store(model: Model, obj: Word2VecSynonymsModel)
                      (implicit context: BundleContext[SparkBundleContext]): Model = {
      val (wordVectors, wordIndices) = MLUtil.getWord2VecModelParams(obj.model)
      // Words and indices come from one unzip, so list position i pairs a word with its index.
      val (words, indices) = wordIndices.toSeq.unzip
      model.withValue("words", Value.stringList(words)).
        withValue("indices", Value.longList(indices.map(_.toLong))).
        withValue("word_vectors", Value.floatList(wordVectors)).
        withValue("num_features", Value.int(obj.getNumRelatedTerms))
    }

    override def load(model: Model)
                     (implicit context: BundleContext[SparkBundleContext]): Word2VecSynonymsModel = {
      val words = model.value("words").getStringList
      // If the indices entry is absent, each word falls back to its position in the list.
      val indices = model.getValue("indices").map(_.getLongList.map(_.toInt))
        .getOrElse(words.indices)
      val map = words.zip(indices).toMap
      val wv = model.value("word_vectors")
      // Word vectors may be stored as a float list or as a tensor
      import scala.language.existentials
      // A failure in both reads surfaces as the tensor error from get.
      val wordVectors: Array[Float] = Try(wv.getFloatList.toArray)
        .orElse(Try(wv.getTensor[Float].rawValues.asInstanceOf[Array[Float]])).get

      val word2VecModel = MLUtil.buildWord2VecModel(wordVectors, map)
      val numFeatures = model.getValue("num_features").
        getOrElse(Value.int(10)).getInt // Default value as 10
      new Word2VecSynonymsModel(word2VecModel).setNumRelatedTerms(numFeatures)
    }
  }

  /**
   * Copies the loaded model's inner word2vec model and related-term count onto a new instance that
   * carries the supplied uid.
   */
  override def sparkLoad(uid: String, shape: NodeShape, model: Word2VecSynonymsModel): Word2VecSynonymsModel = {
    new Word2VecSynonymsModel(uid = uid, model = model.model).
      setNumRelatedTerms(model.getNumRelatedTerms)
  }

  override def sparkInputs(obj: Word2VecSynonymsModel): Seq[ParamSpec] = {
    Seq(ParamSpec("input" -> obj.inputCol))
  }

  override def sparkOutputs(obj: Word2VecSynonymsModel): Seq[SimpleParamSpec] = {
    Seq(ParamSpec("output" -> obj.outputCol))
  }
}
