package com.ixsadex.spark.ml.pipelines

import org.apache.spark.ml.feature.{CountVectorizerModel, CountVectorizer}
import org.apache.spark.ml.util.Identifiable
import org.apache.spark.rdd.RDD
import org.apache.spark.sql._
import org.apache.spark.storage.StorageLevel

/** CountVectorizer with an additional maximum document frequency. */
class MaxDFCountVectorizer(override val uid: String) extends CountVectorizer {

  def this() = this(Identifiable.randomUID("maxDFCntVec"))

  // maxDF is CountVectorizer's own param since Spark 2.4 (it sets its default while the trait
  // initializes, so a field overriding it would still be null then).

  /** @group setParam */
  override def setMaxDF(value: Double): this.type = set(maxDF, value)

  /** @group getParam */
  override def getMaxDF: Double = $(maxDF)

  override def fit(dataset: Dataset[_]): CountVectorizerModel = {
    transformSchema(dataset.schema, logging = true)
    val vocSize = $(vocabSize)
    // Input is read twice, once to count documents and once to build term counts, hence the
    // persist.
    val input = dataset.select($(inputCol)).rdd.map(_.getAs[Seq[String]](0))
    input.persist(StorageLevel.MEMORY_AND_DISK)

    val docCount = input.count()
    // A threshold of at least 1 is an absolute document count; a smaller one is a fraction, e.g.
    // 0.5 with 1000 docs gives 500.
    val minDf = if ($(minDF) >= 1.0) {
      $(minDF)
    } else {
      $(minDF) * docCount
    }
    val maxDf = if ($(maxDF) >= 1.0) {
      $(maxDF)
    } else {
      $(maxDF) * docCount
    }

    // Calculate vocabulary and take top vocabSize
    val wordCounts: RDD[(String, Long)] = input.flatMap { tokens =>
      // per document: term count, and a document frequency of 1 for each distinct term
      tokens.foldLeft(Map.empty[String, (Long, Int)].withDefaultValue((0L, 1))) {
        // A repeated token adds to its term count but keeps document frequency 1, e.g. [a, b, a]
        // gives a -> (2, 1).
        case (counts, token) => counts.updated(token, (counts(token)._1 + 1L, 1))
      }
    }.reduceByKey { case ((wc1, df1), (wc2, df2)) =>
      (wc1 + wc2, df1 + df2)
    }.filter { case (_, (_, df)) => df >= minDf && df <= maxDf }.map { case (word, (count, _)) => (word, count)}.cache()

    // Cached because both this count and the top() below scan the RDD.
    val fullVocabSize = wordCounts.count()

    // Keeps the terms with the highest total term count, at most vocabSize of them.
    val vocab = wordCounts
      .top(math.min(fullVocabSize, vocSize).toInt)(Ordering.by(_._2))
      .map(_._1)
    wordCounts.unpersist()
    input.unpersist()

    // Fails when the minDF/maxDF filter leaves no terms.
    require(vocab.length > 0, "The vocabulary size should be > 0. Lower minDF or " +
      "raise maxDF as necessary.")

    copyValues(new CountVectorizerModel(uid, vocab).setParent(this))
  }

}
