package com.ixsadex.spark.job.ranking.metrics

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Dataset
import org.apache.spark.sql.functions.col

/**
 * Ranking metrics of an experiment's ranked documents against the ground truth, per "user" (one
 * query) and averaged over users. Predictions are ranked by rating, highest first; a ground truth
 * document is relevant and its rating is its gain in NDCG.
 *
 * @param predictionCol ranked documents of the experiment
 * @param labelCol      ground truth documents
 * @param ratingCol     name of the column holding the rating in both datasets
 */
class SparkRankingMetrics(predictionCol: Dataset[RankedIdxDocument], labelCol: Dataset[RankedIdxDocument], ratingCol: String) {

  import SparkRankingMetrics._

  // (predicted items ranked, relevance per ground-truth item) for every user of the ground truth;
  // a user without predictions has an empty ranking
  private lazy val perUser: RDD[(Array[Int], Map[Int, Double])] = {
    val predictions = byUser(predictionCol)
    val labels = byUser(labelCol)
    val joined = labels.leftOuterJoin(predictions).map { case (_, (truth, experiment)) =>
      predictionAndLabels(truth, experiment.getOrElse(Nil))
    }
    joined.cache()
  }

  private def byUser(ds: Dataset[RankedIdxDocument]): RDD[(Int, List[RankedIdxDocument])] = {
    ds.toDF().select(col("user"), col("item"), col(ratingCol).cast("double")).rdd
      .map(row => (row.getInt(0), RankedIdxDocument(row.getInt(0), row.getInt(1), row.getDouble(2))))
      .groupByKey()
      .mapValues(_.toList)
  }

  private def mean(metric: (Array[Int], Map[Int, Double]) => Double): Double = {
    val values = perUser.map { case (predicted, labels) => metric(predicted, labels) }
    if (values.isEmpty()) 0.0 else values.mean()
  }

  def precisionAt(k: Int): Double = mean(SparkRankingMetrics.precisionAt(k, _, _))

  def recallAt(k: Int): Double = mean(SparkRankingMetrics.recallAt(k, _, _))

  def f1At(k: Int): Double = mean(SparkRankingMetrics.f1At(k, _, _))

  def ndcgAt(k: Int): Double = mean(SparkRankingMetrics.ndcgAt(k, _, _))

  def mapAt(k: Int): Double = mean(SparkRankingMetrics.mapAt(k, _, _))
}

object SparkRankingMetrics {

  /**
   * The experiment's items ranked by rating (highest first), and the ground truth as relevance per item.
   */
  def predictionAndLabels(groundTruthIdx: List[RankedIdxDocument], experimentIdx: List[RankedIdxDocument]): (Array[Int], Map[Int, Double]) = {
    val predicted = experimentIdx.sortBy(-_.rating).map(_.item).distinct.toArray
    val labels = groundTruthIdx.groupBy(_.item).map { case (item, docs) => item -> docs.map(_.rating).max }
    (predicted, labels)
  }

  private def hitsAt(k: Int, predicted: Array[Int], labels: Map[Int, Double]): Int =
    predicted.take(k).count(labels.contains)

  /** Share of the first k positions that hold a relevant item. */
  def precisionAt(k: Int, predicted: Array[Int], labels: Map[Int, Double]): Double = {
    require(k > 0, "k must be positive")
    if (labels.isEmpty) 0.0 else hitsAt(k, predicted, labels).toDouble / k
  }

  /** Share of the relevant items found in the first k positions. */
  def recallAt(k: Int, predicted: Array[Int], labels: Map[Int, Double]): Double = {
    require(k > 0, "k must be positive")
    if (labels.isEmpty) 0.0 else hitsAt(k, predicted, labels).toDouble / labels.size
  }

  def f1At(k: Int, predicted: Array[Int], labels: Map[Int, Double]): Double = {
    val p = precisionAt(k, predicted, labels)
    val r = recallAt(k, predicted, labels)
    if (p + r == 0.0) 0.0 else 2 * p * r / (p + r)
  }

  /** Normalized discounted cumulative gain of the first k positions, with the ground truth rating as gain. */
  def ndcgAt(k: Int, predicted: Array[Int], labels: Map[Int, Double]): Double = {
    require(k > 0, "k must be positive")
    def dcg(gains: Seq[Double]): Double = gains.zipWithIndex.map { case (g, i) => g / (math.log(i + 2) / math.log(2)) }.sum
    val ideal = dcg(labels.values.toSeq.sortBy(-_).take(k))
    if (ideal == 0.0) 0.0 else dcg(predicted.take(k).map(item => labels.getOrElse(item, 0.0)).toSeq) / ideal
  }

  /** Average precision over the first k positions. */
  def mapAt(k: Int, predicted: Array[Int], labels: Map[Int, Double]): Double = {
    require(k > 0, "k must be positive")
    if (labels.isEmpty) {
      0.0
    } else {
      var hits = 0
      var sum = 0.0
      predicted.take(k).zipWithIndex.foreach { case (item, i) =>
        if (labels.contains(item)) {
          hits += 1
          sum += hits.toDouble / (i + 1)
        }
      }
      sum / math.min(labels.size, k)
    }
  }
}
