package com.ixsadex.spark.job.ranking.metrics

import org.apache.spark.sql.Dataset

/**
 * Ranking quality of result lists against ground truth, per query ("user") and averaged over the
 * queries that have ground truth. Items of a query are ranked by descending rating; ground-truth
 * ratings are the relevance grades used by NDCG.
 */
class SparkRankingMetrics(predictionCol: Dataset[RankedIdxDocument], labelCol: Dataset[RankedIdxDocument], ratingCol: String) extends Serializable {

  private lazy val perQuery: Array[(Array[Int], Map[Int, Double])] = {
    val predictions = predictionCol.rdd.groupBy(_.user)
    val labels = labelCol.rdd.groupBy(_.user)
    labels.leftOuterJoin(predictions).map { case (_, (ground, experiment)) =>
      SparkRankingMetrics.predictionAndLabels(ground.toList, experiment.map(_.toList).getOrElse(Nil))
    }.collect()
  }

  private def mean(f: (Array[Int], Map[Int, Double]) => Double): Double =
    if (perQuery.isEmpty) 0.0 else perQuery.map { case (p, l) => f(p, l) }.sum / perQuery.length

  def precisionAt(k: Int): Double = mean(SparkRankingMetrics.precisionAt(k, _, _))
  def recallAt(k: Int): Double = mean(SparkRankingMetrics.recallAt(k, _, _))
  def f1At(k: Int): Double = mean(SparkRankingMetrics.f1At(k, _, _))
  def ndcgAt(k: Int): Double = mean(SparkRankingMetrics.ndcgAt(k, _, _))
  def mapAt(k: Int): Double = mean(SparkRankingMetrics.mapAt(k, _, _))
}

object SparkRankingMetrics {

  /** The experiment's items ranked by descending rating, and the ground-truth relevance of each labelled item. */
  def predictionAndLabels(groundTruth: List[RankedIdxDocument], experiment: List[RankedIdxDocument]): (Array[Int], Map[Int, Double]) = {
    val predicted = experiment.sortBy(-_.rating).map(_.item).distinct.toArray
    val labels = groundTruth.groupBy(_.item).map { case (item, docs) => item -> docs.map(_.rating).max }
    (predicted, labels)
  }

  def precisionAt(k: Int, predicted: Array[Int], labels: Map[Int, Double]): Double =
    if (k <= 0) 0.0 else predicted.take(k).count(labels.contains).toDouble / k

  def recallAt(k: Int, predicted: Array[Int], labels: Map[Int, Double]): Double =
    if (labels.isEmpty) 0.0 else predicted.take(k).count(labels.contains).toDouble / labels.size

  def f1At(k: Int, predicted: Array[Int], labels: Map[Int, Double]): Double = {
    val p = precisionAt(k, predicted, labels)
    val r = recallAt(k, predicted, labels)
    if (p + r == 0) 0.0 else 2 * p * r / (p + r)
  }

  def ndcgAt(k: Int, predicted: Array[Int], labels: Map[Int, Double]): Double = {
    def discount(i: Int) = math.log(i + 2) / math.log(2)
    val dcg = predicted.take(k).zipWithIndex.map { case (item, i) => labels.getOrElse(item, 0.0) / discount(i) }.sum
    val idcg = labels.values.toSeq.sorted(Ordering[Double].reverse).take(k).zipWithIndex.map { case (rel, i) => rel / discount(i) }.sum
    if (idcg == 0) 0.0 else dcg / idcg
  }

  /** Average precision at k: the precision at each relevant position, over min(k, number of labels). */
  def mapAt(k: Int, predicted: Array[Int], labels: Map[Int, Double]): Double = {
    if (labels.isEmpty || k <= 0) return 0.0
    var hits = 0
    var sum = 0.0
    predicted.take(k).zipWithIndex.foreach { case (item, i) =>
      if (labels.contains(item)) {
        hits += 1
        sum += hits.toDouble / (i + 1)
      }
    }
    sum / math.min(k, labels.size)
  }
}
