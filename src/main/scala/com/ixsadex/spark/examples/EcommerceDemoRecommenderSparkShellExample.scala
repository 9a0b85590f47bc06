/*
 * Reads user/item signal rows from a Solr collection, trains an implicit ALS model on them and
 * writes item-to-item similarities back to Solr twice: once raw and once joined with item names
 * from the demo collection. Rows become RecommenderPref values, are filtered by group size, and
 * collapse to one pref per user/item pair before indexing. The aggregated RDD is counted,
 * persisted and reused for user and item counts and for IndexedPreferences, whose model and index
 * feed the similarity step.
 */
package com.ixsadex.spark.examples

import com.ixsadex.spark.ml.MLUtils
import com.ixsadex.spark.ml.recommenders.{Preferences, ALSRecommender, IndexedPreferences}
import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.functions._

object EcommerceDemoRecommenderSparkShellExample {

  def runInShell(sqlContext: SQLContext): Unit = {
    val sql = sqlContext
    // Only these four fields are read; count_i supplies the initial weight.
    val opts = Map("collection" -> "demo_signals", "query" -> "*:*", "fields" -> List("user_id", "doc_id", "query", "count_i").mkString(","))
    val prefDF = sqlContext.read.format("solr").options(opts).load
    val prefs = prefDF.rdd.map(row => {
      com.ixsadex.spark.ml.recommenders.RecommenderPref(row.getAs[String]("user_id"), row.getAs[String]("doc_id"), row.getAs[Number]("count_i").doubleValue())
    })
    val numRawPrefs = prefs.count()
    println(s"working with $numRawPrefs raw preferences, but will filter down now:")
    // drop small item groups (sampled), then small user groups
    val filteredPrefs = Preferences.filterByGroupSize(
      Preferences.filterByGroupSize(prefs, false, 10, samplePct = 0.1),
      true, 5)

    // Each user/item pair's weight becomes the number of signals it had, dropping count_i; three
    // signals for one pair give weight 3.
    val aggregatedPrefs = filteredPrefs.groupBy(pref => (pref.userId, pref.itemId)).mapValues(l => {
      val size = l.size
      val first = l.head
      first.copy(weight = size)
    }).values
    val numAggregatedPrefs = aggregatedPrefs.count()
    import org.apache.spark.storage.StorageLevel
    // Under a million prefs stay in memory only; larger sets may spill to disk.
    aggregatedPrefs.persist(if (numAggregatedPrefs < 1000000L) StorageLevel.MEMORY_ONLY else StorageLevel.MEMORY_AND_DISK)

    val numFilteredUsers = aggregatedPrefs.map(_.userId).distinct().count()
    val numFilteredItems = aggregatedPrefs.map(_.itemId).distinct().count()

    println(s"Filtered collection to $numAggregatedPrefs prefs, from $numFilteredUsers users and $numFilteredItems items")

    val indexedPreferences = new IndexedPreferences(aggregatedPrefs)
    // Each grid list holds one value, so exactly one parameter set is trained.
    val (totalBestRmse, totalBestModel, totalBestParams) = ALSRecommender.gridSearchTrainALS(indexedPreferences.ratings, iterations = 10, seed = 1234L, blocks = -1, ranks = List(150), lambdas = List(0.01), alphas = List(1.0), isImplicit = true)

    import sqlContext.implicits._
    val itemSims = ALSRecommender.computeItemSimilarities(totalBestModel, indexedPreferences, 100)
    // Tags every similarity row with the chosen parameters.
    val itemSimsDF = itemSims.toDF().withColumn("alg_id_s", lit(totalBestParams.toString()))
    Preferences.saveDFtoSolr(itemSimsDF, "localhost:9983/lwfusion/3.0.0/solr", "demo_signals_item_sims")

    // Adds the demo fields of each similar item, matched on otherItemId.
    val hydratedSims = MLUtils.join(MLUtils.loadDF("demo")(sql), "id", itemSimsDF, "otherItemId").drop("id").drop("plot")
    // The renames keep the source item's id and name apart from the columns the first join already
    // brought in.
    val withBothNames = MLUtils.join(MLUtils.loadDF("demo")(sql).select("id", "name").withColumnRenamed("id", "TEMP").withColumnRenamed("name", "recItemName"), "TEMP", hydratedSims, "itemId")
      .drop("TEMP")
    Preferences.saveDFtoSolr(withBothNames, "localhost:9983/lwfusion/3.0.0/solr", "demo_item_sims_hydrated")

  }

}
