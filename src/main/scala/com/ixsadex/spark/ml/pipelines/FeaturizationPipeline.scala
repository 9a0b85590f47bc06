package com.ixsadex.spark.ml.pipelines

import org.apache.spark.ml.feature._
import org.apache.spark.ml.{Pipeline, PipelineModel, PipelineStage}
import org.apache.spark.sql.{DataFrame, Dataset}
import org.apache.spark.storage.StorageLevel

/**
 * Turns a text field into feature vectors: the text is tokenized with a LuceneTextAnalyzer schema
 * into tokensCol, then vectorized. fit() learns the vocabulary (or embeddings) and gives a
 * Featurizer.
 */
abstract class FeaturizationPipeline(val fieldToVectorize: String, val analyzerConfig: String) extends Serializable {

  /** The column holding the final feature vectors. */
  def outputFeaturesColName: String

  protected def vectorizationStages: Seq[PipelineStage]

  protected def tokenizer: LuceneTokenizingTransformer =
    new LuceneTokenizingTransformer().setConfigJson(analyzerConfig)
      .setInputCol(fieldToVectorize).setOutputCol(FeaturizationPipeline.tokensCol)

  def stages: Seq[PipelineStage] = tokenizer +: vectorizationStages

  def fit(data: Dataset[_]): Featurizer = Featurizer(new Pipeline().setStages(stages.toArray).fit(data))
}

object FeaturizationPipeline {
  val tokensCol = "tokens"
  val tfFeatures = "tfFeatures"
  val weightedFeatures = "weightedFeatures"
  val cvFeatures = "features"
  val w2vFeatures = "w2vFeatures"
  val normalizedW2VFeatureCol = "normalizedW2VFeatures"
}

/** A fitted featurization pipeline. */
case class Featurizer(model: PipelineModel) {

  def transform(data: Dataset[_]): DataFrame = model.transform(data)

  /** The vocabulary of the count vectorizer, if the pipeline has one (index = feature position). */
  def vocabulary: Array[String] = model.stages.collectFirst { case cv: CountVectorizerModel => cv.vocabulary }.getOrElse(Array.empty)

  /** A pipeline running the fitted featurization stages and then the given stages. */
  def extend(next: Seq[PipelineStage]): Pipeline = new Pipeline().setStages((model.stages.toSeq ++ next).toArray)

  def asPipeline(): Pipeline = extend(Nil)
}

/**
 * Term counts over a vocabulary limited by minimum and maximum document frequency, optionally
 * IDF-weighted, normalized with the p-norm given (none when norm is null or 0). With
 * includePOSFilter only nouns and adjectives are counted (see PartOfSpeechFilter).
 */
class CountVectorizerFeaturizationPipeline(
    fieldToVectorize: String,
    analyzerConfig: String,
    val includePOSFilter: Boolean,
    val norm: Integer,
    val minDf: java.lang.Double,
    val maxDf: java.lang.Double,
    val withIDF: Boolean) extends FeaturizationPipeline(fieldToVectorize, analyzerConfig) {

  /** IDF-weighted counts, optionally restricted to nouns and adjectives. */
  def this(fieldToVectorize: String, analyzerConfig: String, includePOSFilter: Boolean, norm: Integer,
           minDf: java.lang.Double, maxDf: java.lang.Double) =
    this(fieldToVectorize, analyzerConfig, includePOSFilter, norm, minDf, maxDf, true)

  /** Counts of all tokens, IDF-weighted when withIDF is true (or null). */
  def this(fieldToVectorize: String, analyzerConfig: String, withIDF: java.lang.Boolean, norm: Integer,
           minDf: java.lang.Double, maxDf: java.lang.Double) =
    this(fieldToVectorize, analyzerConfig, false, norm, minDf, maxDf, withIDF == null || withIDF.booleanValue)

  override def outputFeaturesColName: String = FeaturizationPipeline.cvFeatures

  override protected def vectorizationStages: Seq[PipelineStage] = {
    import FeaturizationPipeline._
    val posFilter: Seq[PipelineStage] =
      if (includePOSFilter) Seq(new PartOfSpeechFilter().setInputCol(tokensCol).setOutputCol(tokensCol + "_pos")) else Nil
    val countInput = if (includePOSFilter) tokensCol + "_pos" else tokensCol
    val counts = new MaxDFCountVectorizer()
      .setMaxDF(if (maxDf == null) 1.0 else maxDf.doubleValue).setMinDF(if (minDf == null) 1.0 else minDf.doubleValue)
      .setInputCol(countInput).setOutputCol(tfFeatures)
    val weighted: Seq[PipelineStage] =
      if (withIDF) Seq(new IDF().setInputCol(tfFeatures).setOutputCol(weightedFeatures))
      else Seq(new SQLTransformer().setStatement(s"SELECT *, $tfFeatures AS $weightedFeatures FROM __THIS__"))
    val normalized: PipelineStage =
      if (norm != null && norm > 0) new PNormNormalizer().setP(norm.toDouble).setInputCol(weightedFeatures).setOutputCol(cvFeatures)
      else new SQLTransformer().setStatement(s"SELECT *, $weightedFeatures AS $cvFeatures FROM __THIS__")
    (posFilter :+ counts) ++ weighted :+ normalized
  }
}

/**
 * Keeps the tokens that OpenNLP's part-of-speech tagger marks as nouns or adjectives. The tagger
 * model (en-pos-maxent.bin) is taken from the files shipped with the Spark job (SparkFiles); when
 * it is not there, tokens pass unchanged.
 */
class PartOfSpeechFilter(override val uid: String)
  extends org.apache.spark.ml.UnaryTransformer[Seq[String], Seq[String], PartOfSpeechFilter] {

  def this() = this(org.apache.spark.ml.util.Identifiable.randomUID("posFilter"))

  // A class rather than a lambda: Spark 2.4 wants one non-bridge apply on the function, and the
  // bridges that Java 17 spins for Scala lambdas are not flagged as such.
  override protected def createTransformFunc: Seq[String] => Seq[String] = new (Seq[String] => Seq[String]) with Serializable {
    def apply(tokens: Seq[String]): Seq[String] = PartOfSpeechFilter.tagger match {
      case Some(tagger) if tokens != null && tokens.nonEmpty =>
        val tags = tagger.tag(tokens.toArray)
        tokens.zip(tags).collect { case (token, tag) if tag.startsWith("NN") || tag.startsWith("JJ") => token }
      case _ => tokens
    }
  }

  override protected def outputDataType: org.apache.spark.sql.types.DataType =
    org.apache.spark.sql.types.ArrayType(org.apache.spark.sql.types.StringType, containsNull = true)
}

object PartOfSpeechFilter {
  val MODEL_FILE = "en-pos-maxent.bin"

  private lazy val model: Option[opennlp.tools.postag.POSModel] = {
    val file = scala.util.Try(new java.io.File(org.apache.spark.SparkFiles.get(MODEL_FILE))).toOption.filter(_.isFile)
    file.map(f => {
      val in = new java.io.FileInputStream(f)
      try new opennlp.tools.postag.POSModel(in) finally in.close()
    })
  }

  // POSTaggerME is not thread-safe, so each task thread gets its own
  private val taggers = new ThreadLocal[Option[opennlp.tools.postag.POSTaggerME]] {
    override def initialValue(): Option[opennlp.tools.postag.POSTaggerME] = model.map(m => new opennlp.tools.postag.POSTaggerME(m))
  }

  private[pipelines] def tagger: Option[opennlp.tools.postag.POSTaggerME] = taggers.get()
}

/** Averaged Word2Vec embeddings of the tokens, normalized with the p-norm given (default 2). */
class Word2VecVectorizerFeaturizationPipeline(
    fieldToVectorize: String,
    analyzerConfig: String,
    val w2vVectorSize: Int,
    val w2vWindowSize: Int,
    val w2vMaxSentenceLength: Int,
    val w2vMinCount: Int,
    val w2vMaxIter: Int,
    val w2vStepSize: Double,
    val w2vSeed: Long,
    val norm: Int,
    val numPartitions: Int,
    val persist: Boolean) extends FeaturizationPipeline(fieldToVectorize, analyzerConfig) {

  def this(fieldToVectorize: String, analyzerConfig: String, w2vVectorSize: Integer, w2vWindowSize: Integer,
           w2vMaxSentenceLength: Integer, w2vMinCount: Int, w2vMaxIter: Integer, w2vStepSize: java.lang.Double,
           w2vSeed: java.lang.Long, norm: Integer) =
    this(fieldToVectorize, analyzerConfig, w2vVectorSize, w2vWindowSize,
      Option(w2vMaxSentenceLength).map(_.intValue).getOrElse(1000), w2vMinCount,
      Option(w2vMaxIter).map(_.intValue).getOrElse(1), Option(w2vStepSize).map(_.doubleValue).getOrElse(0.025),
      Option(w2vSeed).map(_.longValue).getOrElse(1234L), Option(norm).map(_.intValue).getOrElse(2), 1, false)

  def this(fieldToVectorize: String, analyzerConfig: String, vectorSize: Integer, windowSize: Integer,
           minCount: Int, seed: java.lang.Long, numPartitions: Int, persist: Boolean) =
    this(fieldToVectorize, analyzerConfig, vectorSize, windowSize, 1000, minCount, 1, 0.025,
      Option(seed).map(_.longValue).getOrElse(1234L), 2, numPartitions, persist)

  override def outputFeaturesColName: String = FeaturizationPipeline.normalizedW2VFeatureCol

  override protected def vectorizationStages: Seq[PipelineStage] = {
    import FeaturizationPipeline._
    val w2v = new Word2Vec().setInputCol(tokensCol).setOutputCol(w2vFeatures)
      .setVectorSize(w2vVectorSize).setWindowSize(w2vWindowSize).setMaxSentenceLength(w2vMaxSentenceLength)
      .setMinCount(w2vMinCount).setMaxIter(w2vMaxIter).setStepSize(w2vStepSize).setSeed(w2vSeed)
      .setNumPartitions(math.max(1, numPartitions))
    Seq(w2v, new PNormNormalizer().setP(if (norm > 0) norm.toDouble else 2.0).setInputCol(w2vFeatures).setOutputCol(normalizedW2VFeatureCol))
  }

  override def fit(data: Dataset[_]): Featurizer = {
    if (persist) data.persist(StorageLevel.MEMORY_AND_DISK)
    super.fit(data)
  }
}

/**
 * Spark's p-norm Normalizer with its transform function as a class: the lambda of Spark's own
 * fails Spark 2.4's UDF check on Java 17 (see PartOfSpeechFilter).
 */
class PNormNormalizer(override val uid: String) extends Normalizer(uid) {

  def this() = this(org.apache.spark.ml.util.Identifiable.randomUID("normalizer"))

  override protected def createTransformFunc: org.apache.spark.ml.linalg.Vector => org.apache.spark.ml.linalg.Vector =
    new (org.apache.spark.ml.linalg.Vector => org.apache.spark.ml.linalg.Vector) with Serializable {
      private val normalizer = new org.apache.spark.mllib.feature.Normalizer($(p))
      def apply(vector: org.apache.spark.ml.linalg.Vector): org.apache.spark.ml.linalg.Vector =
        normalizer.transform(org.apache.spark.mllib.linalg.Vectors.fromML(vector)).asML
    }
}
