/*
 * Builds item-to-item log-likelihood similarities from user preferences, and turns saved
 * similarities back into per-user recommendations, writing each result to a Solr collection.
 * generateItemSimsAndSave loads preferences, computes similarities and saves them.
 * generateRecsFromSimsAndSave loads preferences plus similarities read through loadSimilarities,
 * scores them with generateRecsFromSimilarities and saves the top items. Both save methods add an
 * alg_id_s column and return the counted rows. hydrateSimilarities copies extra columns from a
 * DataFrame onto both item ids of each pair.
 */
package com.ixsadex.spark.ml.recommenders

import com.ixsadex.spark.job.config.recommender.{CooccurrenceSimilarityJobConfig, ItemSimilarityRecommenderJobConfig}
import com.ixsadex.spark.ml.LogLikelihoodSimilarity
import com.ixsadex.spark.util.DatasetLoader.SolrIOJobConfigLoader
import com.ixsadex.spark.util.FusionUtil
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, SQLContext}
import org.apache.spark.sql.functions.lit
import org.slf4j.LoggerFactory

/**
 * An empty class; only its Class object is used, to name the logger below.
 */
class ItemSimilarities

object ItemSimilarities {

  private val LOG = LoggerFactory.getLogger(classOf[ItemSimilarities])

  def generateItemSimsAndSave(sqlContext: SQLContext, config: CooccurrenceSimilarityJobConfig, jobId: String) : Long = {
    val zkHost = FusionUtil.getZkHost(config.trainingCollection)
    val prefs = Preferences.load(sqlContext, zkHost, config.trainingCollection, Map[String, String](), config.query, 0,
      1.0, 1234L, config.userIdField, config.itemIdField, config.weightField)

    val sims = LogLikelihoodSimilarity.computeLLRItemSims(prefs, sqlContext, config.numSimsPerItem)
    import sqlContext.implicits._
    val itemSims = sims.map { case (itemId, otherItemId, sim) => ItemSimilarity(itemId, otherItemId, sim) }
    // The count is both logged and returned to the caller.
    val numSims = itemSims.count()

    val simsColl = config.outputItemSimCollection
    LOG.info(s"saving $numSims item/item similarities to $simsColl")
    Preferences.saveDFtoSolr(itemSims.toDF().withColumn("alg_id_s", lit("llr_sims")), zkHost, simsColl, jobId)
    numSims
  }

  def loadSimilarities(sqlContext: SQLContext, zkHost: String, collection: String, query: String, itemIdField: String,
                       otherItemIdField: String, simField: String) : RDD[ItemSimilarity] = {

    // The fields option limits the read to the id, other-id and score columns named by the caller.
    val opts = Map(
      "zkhost" -> zkHost,
      "collection" -> collection,
      "query" -> query,
      "fields" -> Seq(itemIdField, otherItemIdField, simField).mkString(",")
    )
    val simDF = sqlContext.read.loadData(opts)
    simDF.rdd.map(row => {
      // getAs[Double] expects the score field to hold doubles; any other stored type fails at
      // runtime when the row is read.
      ItemSimilarity(row.getAs[String](itemIdField), row.getAs[String](otherItemIdField), row.getAs[Double](simField))
    })
  }

  def generateRecsFromSimsAndSave(sqlContext: SQLContext, config: ItemSimilarityRecommenderJobConfig, jobId: String) : Long = {
    val zkHost = FusionUtil.getZkHost(config.preferenceCollection)
    val prefs = Preferences.load(sqlContext, zkHost, config.preferenceCollection, Map[String, String](), config.prefQuery, 0,
      1.0, 1234L, config.prefUserIdField, config.prefItemIdField, config.prefWeightField)

    val sims = loadSimilarities(sqlContext, zkHost, config.itemSimCollection, config.itemSimQuery,
      config.simItemIdField, config.simOtherItemIdField, config.simSimField)

    val recs = generateRecsFromSimilarities(prefs, sims, config.numRecsPerUser)

    import sqlContext.implicits._
    val numRecs = recs.count
    LOG.info(s"saving $numRecs user/item recommendations to ${config.outputRecsCollection}")
    Preferences.saveDFtoSolr(recs.toDF().withColumn("alg_id_s", lit("item_sims")), zkHost, config.outputRecsCollection, jobId)
    numRecs
  }

  def generateRecsFromSimilarities(prefs: RDD[RecommenderPref], itemSims: RDD[ItemSimilarity],
                                   numRecsPerUser: Int) : RDD[RecommenderPref] = {

    // Inner join on the liked item, so items without preferences or without similarities
    // contribute nothing. For example, user u likes A with weight 2, and A has sims B 0.5 and C
    // 0.3, which yields (u,B,1.0) and (u,C,0.6).
    val intermediateProduct = (prefs.groupBy(_.itemId) join itemSims.groupBy(_.itemId)).flatMap {
      case (likedItemId, (allPrefsForItem, allSimsForItem)) =>
        for (pref <- allPrefsForItem; sim <- allSimsForItem)
          yield RecommenderPref(pref.userId, sim.otherItemId, pref.weight * sim.sim)
    }

    // Scores for the same user and candidate item are summed across all liked items. If u also
    // liked D with weight 1 and D to B is 0.4, then B totals 1.4.
    val allRecs = intermediateProduct.groupBy(p => (p.userId, p.itemId)).map {
      case ((userId, otherItemId), recommendationProducts) => RecommenderPref(userId, otherItemId, recommendationProducts.map(_.weight).sum)
    }

    val recsGroupedByUser = allRecs.groupBy(_.userId)
    // Each user's set of already-preferred item ids, left out of that user's recommendations
    // below.
    val oldPrefItemFilterForUser = prefs.groupBy(_.userId).mapValues(allPrefsForUser => allPrefsForUser.map(_.itemId).toSet)

    recsGroupedByUser.join(oldPrefItemFilterForUser).flatMap {
      case (userId, (allRecsForUser, oldPrefItemFilterSet)) => {
        // Sorting on negated weight puts the highest scores first. A non-positive numRecsPerUser
        // gives no recommendations.
        allRecsForUser.filterNot(r => oldPrefItemFilterSet.contains(r.itemId)).toList.sortBy(r => -r.weight).take(numRecsPerUser)
      }
    }
  }

  def hydrateSimilarities(itemSims: RDD[ItemSimilarity], df: DataFrame, columnsToHydrate: Seq[String], joinKey: String): DataFrame = {

    val sqlContext = df.sqlContext

    import sqlContext.implicits._
    val itemSimDF = itemSims.toDF

    val hydrateWith = df.select(joinKey, columnsToHydrate:_*)
    // Dropping joinKey by name removes the lookup key column from the joined result.
    val firstJoin = itemSimDF.join(hydrateWith, itemSimDF("itemId") === hydrateWith(joinKey)).drop(joinKey)

    // rename the hydrated columns for ones with the same name that need to be hydrated for the otherItemId
    val renamedCols = columnsToHydrate.foldLeft(firstJoin)((ds, colName) => ds.withColumnRenamed(colName, "item_" + colName))

    // This is also an inner join, so pairs whose other id is missing from df are dropped.
    val secondJoin = renamedCols.join(hydrateWith, renamedCols("otherItemId") === hydrateWith(joinKey)).drop(joinKey)
    val hydratedSims = columnsToHydrate.foldLeft(secondJoin)((ds, colName) => ds.withColumnRenamed(colName, "other_item_" + colName))

    hydratedSims
  }
}
