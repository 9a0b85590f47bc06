package com.ixsadex.spark.ml

import com.ixsadex.spark.job.ml.LogLikelihood
import com.ixsadex.spark.ml.recommenders.RecommenderPref
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SQLContext

import scala.reflect.ClassTag

/**
 * Computes similarity using the LLR (log-likelihood ratio) algorithm.
 */
object LogLikelihoodSimilarity{

  /**
   * Makes similar items indicators for use in a recommender or as content for a doc indicating
   * the items.
   * @param prefs user preferences, grouped by user into lists of items
   * @param sqlContext Spark SQL context
   * @param numSimsPerItem number of elements in each high similarity vector
   * @return RDD of (item, similar item, normalized score) tuples
   */
  def computeLLRItemSims(prefs: RDD[RecommenderPref], sqlContext: SQLContext, numSimsPerItem: Int) = {
    // todo: may want to sample the item vectors if Big Data, also might want to pick the most recent
    val contexts = prefs.map(p => (p.userId, p.itemId))
      .groupBy(_._1) // user to (user, item) pairs
      .mapValues(_.map(_._2).toList)
      .values

    computeLLRSims(contexts, sqlContext, numSimsPerItem)
  }

  def computeLLRSims[T: ClassTag](contexts: RDD[List[T]], sqlContext: SQLContext, numSimsPerItem: Int) = {
    val context = sqlContext.sparkContext

    // calculate frequencies
    val perRowCounts = contexts.flatMap(identity)
      .groupBy(identity)
      .mapValues(_.size)
      .collect()
      .toMap
    // Item counts are collected on the driver, so the whole count map must fit in driver memory.
    val countsBcast = context.broadcast(perRowCounts)

    // calculate co-occurrences
    val pairCoocurrences = contexts.flatMap({ case (history) =>
      val ids = history.zipWithIndex
      // Index pairs with i != j are emitted, so each position pair in a history counts in both
      // orders; (a, b) and (b, a) are keyed separately, and a repeated item yields a
      // self-pair.
      for ((id1, i) <- ids;
           (id2, j) <- ids
           if i != j)
        yield (id1, id2, 1)
    })

    // get the total count of cooccurrence pairs
    val numCoocurrences = pairCoocurrences.count()

    val coocurrenceCounts = pairCoocurrences
      .groupBy(t => (t._1, t._2))
      .mapValues(_.map(_._3).sum)

    // The fourth cell is, e.g., 100 pairs, counts 10 and 8, both 3: 100 - 10 - 8 + 3 = 85.
    val llrs = coocurrenceCounts.map({ case ((id1, id2), bothCount) =>
      val id1Count = countsBcast.value(id1)
      val id2Count = countsBcast.value(id2)
      (id1, id2, LogLikelihood.rootLogLikelihoodRatio(bothCount, id1Count, id2Count, numCoocurrences - id1Count - id2Count + bothCount))
    })

    // turn the individual cooccurrences into indicators
    val topLLRs = llrs.groupBy(_._1)
      .flatMap({ case (id1, llrList) =>

      // numSimsPerItem must be positive, or head below fails on an empty list.
      val topKSims = llrList.toList.sortBy(-_._3)
        .take(numSimsPerItem)

      // scale the top scores by the highest score plus 10
      val normFactor = topKSims.head._3 + 10.0

      // A top score of 30 becomes 30 / 40 = 0.75.
      topKSims.map(t => (t._1, t._2, t._3 / normFactor))

    })

    topLLRs
  }

}
