package com.ixsadex.spark.ml.recommenders

import org.apache.spark.mllib.recommendation.Rating
import org.apache.spark.rdd.RDD

/**
 * Preferences with user and item ids mapped to the integer indexes ALS works on. Existing
 * mappings (e.g. of a persisted model) are reused and extended with indexes for new ids.
 */
case class IndexedPreferences(
    prefs: RDD[RecommenderPref],
    userIndexesOpt: Option[RDD[(String, Int)]] = None,
    itemIndexesOpt: Option[RDD[(String, Int)]] = None) {

  def this(prefs: RDD[RecommenderPref]) = this(prefs, None, None)

  /** user id -> index */
  lazy val userIdMappings: RDD[(String, Int)] = IndexedPreferences.extend(prefs.map(_.userId), userIndexesOpt).cache()

  /** item id -> index */
  lazy val itemIdMappings: RDD[(String, Int)] = IndexedPreferences.extend(prefs.map(_.itemId), itemIndexesOpt).cache()

  /** Cached: training splits and samples it more than once, and each pass must see the same rows. */
  lazy val ratings: RDD[Rating] = {
    prefs.map(p => (p.userId, p)).join(userIdMappings)
      .map { case (_, (p, userIdx)) => (p.itemId, (userIdx, p.weight)) }
      .join(itemIdMappings)
      .map { case (_, ((userIdx, weight), itemIdx)) => Rating(userIdx, itemIdx, weight) }
      .cache()
  }

  /** Ratings back to preferences of the original ids. */
  def toPrefs(ratings: RDD[Rating]): RDD[RecommenderPref] = {
    val users = userIdMappings.map(_.swap)
    val items = itemIdMappings.map(_.swap)
    ratings.map(r => (r.user, r)).join(users)
      .map { case (_, (r, userId)) => (r.product, (userId, r.rating)) }
      .join(items)
      .map { case (_, ((userId, rating), itemId)) => RecommenderPref(userId, itemId, rating) }
  }

  /** (item index, other item index, similarity) back to similarities of the original item ids. */
  def toItemSims(sims: RDD[(Int, Int, Double)]): RDD[ItemSimilarity] = {
    val items = itemIdMappings.map(_.swap)
    sims.map { case (item, other, sim) => (item, (other, sim)) }.join(items)
      .map { case (_, ((other, sim), itemId)) => (other, (itemId, sim)) }
      .join(items)
      .map { case (_, ((itemId, sim), otherItemId)) => ItemSimilarity(itemId, otherItemId, sim) }
  }
}

object IndexedPreferences {
  /** The existing mappings plus new indexes, after the largest existing one, for ids they lack. */
  private def extend(ids: RDD[String], existing: Option[RDD[(String, Int)]]): RDD[(String, Int)] = {
    // sorted, so that every evaluation hands out the same indexes
    val distinctIds = ids.distinct().sortBy(identity)
    existing match {
      case None => distinctIds.zipWithIndex().map { case (id, idx) => (id, idx.toInt) }
      case Some(known) =>
        val maxIdx = if (known.isEmpty()) -1 else known.values.max()
        val newIds = distinctIds.subtract(known.keys).sortBy(identity)
        known.union(newIds.zipWithIndex().map { case (id, idx) => (id, maxIdx + 1 + idx.toInt) })
    }
  }
}
