package org.apache.spark.ml.feature

import org.apache.hadoop.fs.Path
import org.apache.spark.ml.{Model}
import org.apache.spark.ml.linalg.{BLAS, Vector, Vectors}
import org.apache.spark.ml.param.{ParamMap, IntParam, ParamValidators}
import org.apache.spark.ml.param.shared.HasPredictionCol
import org.apache.spark.ml.util._
import org.apache.spark.mllib.feature.{Word2VecModel => OldWord2VecModel}
import org.apache.spark.mllib.linalg.{Vectors => OldVectors}
import org.apache.spark.sql.{DataFrame, Dataset, SparkSession}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._

/**
 * Model that finds related terms for documents of words.
 *
 * @param model underlying spark.mllib Word2Vec model, whose findSynonyms method is called to find
 *              synonyms given vector representation of the word.
 */
class Word2VecSynonymsModel(override val uid: String, val model: OldWord2VecModel)
  extends Model[Word2VecSynonymsModel] with Word2VecBase with MLWritable with HasPredictionCol {

  def this(model: OldWord2VecModel) = this(Identifiable.randomUID("w2vSynonyms"), model)

  /**
   * Finds the `numRelatedTerms` terms most related to the average vector of each document in the
   * input column and stores them, separated by spaces, in the column specified by `predictionCol`.
   *
   * Note: The input column should be of type array<String>, where each array represents a document of words.
   */
  override def transform(dataset: Dataset[_]): DataFrame = {
    transformSchema(dataset.schema, logging = true)
    dataset.withColumn($(predictionCol),
      Word2VecSynonymsModel.w2vFnUDF(model, getNumRelatedTerms)(col($(inputCol))))
  }

  override def transformSchema(schema: StructType): StructType = {
    new StructType(schema.fields :+ StructField($(predictionCol), outputDataType, nullable = false))
  }

  protected def outputDataType: DataType = StringType

  override def write: MLWriter = new Word2VecSynonymsModel.Word2VecSynonymsModelWriter(this)

  override def copy(extra: ParamMap): Word2VecSynonymsModel = defaultCopy(extra)

  /** Creates a copy sharing the underlying model, with params taken from this instance and `extra`. */
  final protected def defaultCopy(extra: ParamMap): Word2VecSynonymsModel = {
    // Keeps the same uid and shares the underlying model rather than copying it.
    val that = new Word2VecSynonymsModel(uid, model)
    copyValues(that, extra)
  }

  /** number of related terms to find, default: 10
   *
   * @return number of related terms
   * */
  def getNumRelatedTerms: Int = $(numRelatedTerms)

  /** number of related terms to find
   *
   * defaults to 10
   *
   * @param n number of related terms
   * */
  def setNumRelatedTerms(n: Int): Word2VecSynonymsModel = set(numRelatedTerms, n)

  /**
   * The number of synonyms to find for each document.
   *
   * Defaults to 10.
   *
   * @group param
   */
  val numRelatedTerms: IntParam =
    // gt(0.0) on an Int param means at least one related term is requested.
    new IntParam(this, "numRelatedTerms", "Number of related terms to compute",
      ParamValidators.gt(0.0))

  setDefault(numRelatedTerms -> 10)

}

object Word2VecSynonymsModel extends MLReadable[Word2VecSynonymsModel] with Serializable {

  private case class Data(word: String, vector: Array[Float])

  class Word2VecSynonymsModelWriter(instance: Word2VecSynonymsModel) extends MLWriter {

    override protected def saveImpl(path: String): Unit = {
      val spark = SparkSession.builder().getOrCreate()
      // Metadata holds the uid and params; the reader checks it against this class name and
      // restores both from it.
      DefaultParamsWriter.saveMetadata(instance, path, sc)
      import spark.implicits._
      val wordVectors = instance.model.getVectors
      val dataPath = new Path(path, "data").toString
      val data = spark.sparkContext.parallelize(wordVectors.toList.map {
        case (word, vector) => Data(word, vector)
      }).toDF()
      data.write.parquet(dataPath)
    }
  }

  class Word2VecSynonymsModelReader extends MLReader[Word2VecSynonymsModel] {

    private val className = classOf[Word2VecSynonymsModel].getName

    override def load(path: String): Word2VecSynonymsModel = {
      val spark = sparkSession
      import spark.implicits._

      val metadata = DefaultParamsReader.loadMetadata(path, sc, className)
      val dataPath = new Path(path, "data").toString
      val dataset = spark.read.parquet(dataPath)

      // Rebuilds the mllib model from the stored word-vector rows; if a word appears twice, toMap
      // keeps its last vector.
      val oldModel = new OldWord2VecModel(dataset.as[Data].collect().map(wordVector => (wordVector.word, wordVector.vector)).toMap)
      val model = new Word2VecSynonymsModel(metadata.uid, oldModel)

      metadata.getAndSetParams(model)

      model
    }
  }

  override def read: MLReader[Word2VecSynonymsModel] = new Word2VecSynonymsModelReader

  override def load(path: String): Word2VecSynonymsModel = super.load(path)

  /**
   * UDF mapping a document of words to its `num` related terms, separated by spaces.
   */
  def w2vFnUDF(model: OldWord2VecModel, num : Int): UserDefinedFunction = udf((doc: Seq[String]) => w2vFn(model, num, doc))

  /**
   * Averages the vectors of the document's words and returns the `num` terms closest to that
   * average, separated by spaces, or an empty string if no word of the document is known.
   */
  def w2vFn(model: OldWord2VecModel, num : Int, doc: Seq[String]): String = {
    // map(identity) forces the mapValues view into a concrete map, so the Float-to-Double
    // conversion is not redone on each lookup.
    val vectors = model.getVectors.mapValues(vv => Vectors.dense(vv.map(_.toDouble))).map(identity)
    val neighbors: (Vector) => String = { vector =>
      model.findSynonyms(OldVectors.fromML(vector), num).map(_._1).toSeq.mkString(" ")
    }
    // The first vector's length is taken as the dimension for every word, so all vectors must
    // share it.
    val d = model.getVectors.head._2.length

    // An empty document or one with no known word gives "" here, which also keeps the scaling
    // below from dividing by a zero length.
    if (doc.exists(vectors.keySet.contains)) {
      val vectorSum = Vectors.zeros(d)
      doc.foreach { word =>
        vectors.get(word).foreach { v =>
          BLAS.axpy(1.0, v, vectorSum)
        }
      }
      // Divides by the whole document length, unknown words included, so they pull the average
      // toward zero; for 4 words with 2 known, the sum of 2 vectors is scaled by 1/4.
      BLAS.scal(1.0 / doc.size, vectorSum)
      neighbors(vectorSum)
    }
    else ""
  }

}
