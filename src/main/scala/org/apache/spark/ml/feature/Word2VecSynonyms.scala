/*
 * Trains an mllib Word2Vec on a column of string sequences, taking the shared Word2Vec parameters,
 * and wraps the learned vectors in a Word2VecSynonymsModel. The model gets this estimator's uid
 * and its parameter values. It also adds numRelatedTerms, which must be above 0 and defaults to
 * 10.
 */
package org.apache.spark.ml.feature

import org.apache.spark.ml.param.shared._
import org.apache.spark.ml.param.{IntParam, ParamMap, ParamValidators}
import org.apache.spark.ml.util._
import org.apache.spark.ml.{Estimator}
import org.apache.spark.mllib.feature
import org.apache.spark.sql.types.{ArrayType, DataType, StringType, StructField, StructType}
import org.apache.spark.sql.Dataset

class Word2VecSynonyms(override val uid: String)
  extends Estimator[Word2VecSynonymsModel] with Word2VecBase with DefaultParamsWritable with HasPredictionCol {

  /**
   * Random uid with the prefix "w2vSynonyms".
   */
  def this() = this(Identifiable.randomUID("w2vSynonyms"))

  /**
    * The number of synonyms to find
    * Default: 10
    *
    * @group param
    */
  val numRelatedTerms: IntParam = new IntParam(this, "numRelatedTerms", "Number of related terms to compute", ParamValidators.gt(0))
  /** @group getParam */
  def getNumRelatedTerms: Int = $(numRelatedTerms)
  setDefault(numRelatedTerms -> 10)

  /**
    * Computes the vector representation of each word in vocabulary.
    * @param dataset input dataset
    * @return a [[Word2VecSynonymsModel]]
    */
  override def fit(dataset: Dataset[_]): Word2VecSynonymsModel = {
    // Run for its schema logging; the returned schema is discarded.
    transformSchema(dataset.schema, logging = true)
    // Each row's input column must hold a Seq[String], or getAs fails when the RDD is evaluated.
    val input = dataset.select($(inputCol)).rdd.map(_.getAs[Seq[String]](0))
    val wordVectors = new feature.Word2Vec()
      .setLearningRate($(stepSize))
      .setMinCount($(minCount))
      .setNumIterations($(maxIter))
      .setNumPartitions($(numPartitions))
      .setSeed($(seed))
      .setVectorSize($(vectorSize))
      .setWindowSize($(windowSize))
      .setMaxSentenceLength($(maxSentenceLength))
      .fit(input)
    // Copies the params set on this estimator onto the new model.
    copyValues(new Word2VecSynonymsModel(uid, wordVectors))
  }

  override def copy(extra: ParamMap): Word2VecSynonyms = defaultCopy(extra)

  final protected def defaultCopy(extra: ParamMap): Word2VecSynonyms = {
    // Subclasses need a public constructor that takes a single String uid. Without one,
    // getConstructor throws NoSuchMethodException.
    val that = this.getClass.getConstructor(classOf[String]).newInstance(uid)
    copyValues(that, extra)
  }

  override def transformSchema(schema: StructType): StructType = {
    // The model writes a non-nullable string column under predictionCol.
    StructType(schema.fields :+ StructField($(predictionCol), StringType, false))
  }

  protected def outputDataType: DataType = new ArrayType(StringType, true)

}
