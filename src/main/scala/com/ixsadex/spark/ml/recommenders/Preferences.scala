/*
 * Loads user–item preference triples from a Solr collection into an RDD of RecommenderPref, trims
 * and samples them by user or item group, and writes DataFrames back to Solr. load reads the rows
 * through the loadData extension and drops rows missing any of the three fields. When
 * popularItemsMin exceeds 1, it passes the result to filterByGroupSize grouped by item. The
 * grouping filters shuffle each key's prefs together and hand each group to sampleGroup or an
 * inline size check. The saveDFtoSolr overloads optionally add a jobId column, then write the
 * DataFrame and commit the collection.
 */
package com.ixsadex.spark.ml.recommenders

import com.ixsadex.spark.ml.MLUtils
import com.ixsadex.spark.util.DatasetLoader._
import com.ixsadex.spark.util.SolrSupport
import org.apache.spark.rdd.RDD
import org.apache.spark.sql._

/**
 * The two interaction counts stay 0 unless sampleGroup stamps them with the group size.
 */
case class RecommenderPref(userId: String, itemId: String, weight: Double,
                           numInteractionsForUser: Int = 0, numInteractionsForItem: Int = 0)

case class ItemSimilarity(itemId: String, otherItemId: String, sim: Double)

object Preferences {
  val JOB_ID_FIELD = "jobId"

  def load(sqlContext: SQLContext,
           zkHost: String,
           collection: String,
           collectionOptions: Map[String, String],
           query: String,
           popularItemsMin: Int,
           samplePct: Double,
           seed: Long,
           userIdField: String,
           itemIdField: String,
           weightField: String): RDD[RecommenderPref] = {

    // A null options map counts as empty. Because the right side of ++ wins, the zkhost,
    // collection, query and fields keys always override any caller entries with the same keys.
    val extraOpts = if (collectionOptions != null) collectionOptions else Map.empty[String,String]
    val opts = extraOpts ++ Map("zkhost" -> zkHost, "collection" -> collection,
      "query" -> query, "fields" -> Seq(userIdField, itemIdField, weightField).mkString(","))
    val solrData = sqlContext.read.loadData(opts)
    val prefs = solrData.rdd.filter(row => {
      row.get(row.fieldIndex(userIdField)) != null &&
      row.get(row.fieldIndex(itemIdField)) != null &&
        row.get(row.fieldIndex(weightField)) != null
    }).map(row => {
      RecommenderPref(row.get(row.fieldIndex(userIdField)).toString,
        row.get(row.fieldIndex(itemIdField)).toString,
        row.get(row.fieldIndex(weightField)).toString.toDouble)
    })
    // Groups by item (byUser false) with no upper size bound, so items with fewer than
    // popularItemsMin prefs are dropped.
    if (popularItemsMin > 1) {
      filterByGroupSize(prefs, false, popularItemsMin, Int.MaxValue, samplePct, seed)
    } else {
      prefs
    }
  }

  def saveDFtoSolr(df: DataFrame,
                   zkHost: String,
                   collection: String,
                   jobId: String): Unit = {
    // Add the jobId column
    saveDFtoSolr(df.withColumn(JOB_ID_FIELD, functions.lit(jobId)), zkHost, collection)
  }

  def saveDFtoSolr(df: DataFrame,
                   zkHost: String,
                   collection: String,
                   jobId: String,
                   batchSize: Int): Unit = {
    // Add the jobId column
    saveDFtoSolr(df.withColumn(JOB_ID_FIELD, functions.lit(jobId)), zkHost, collection, batchSize)
  }

  def saveDFtoSolr(df: DataFrame,
                   zkHost: String,
                   collection: String,
                   batchSize: Int = 10000): Unit = {
    val client = SolrSupport.getCachedCloudClient(zkHost)

    print("Writing data to " + collection + " with zkHost " + zkHost)

    val opts = Map(
      "collection" -> collection,
      "batch_size" -> batchSize.toString,
      "zkHost" -> zkHost
    )
    df.write.writeToSolr(opts)
    // The commit follows the write so the written documents become visible.
    client.commit(collection)
  }

  def filterByGroupSize(rdd: RDD[RecommenderPref],
                        byUser: Boolean,
                        minSize: Int = 0,
                        maxSize: Int = Int.MaxValue,
                        samplePct: Double = 1d,
                        seed: Long = 1234,
                        whitelist: Set[String] = Set.empty[String]): RDD[RecommenderPref] = {
    rdd
      .groupBy(p => if (byUser) p.userId else p.itemId)
      .flatMapValues(group => sampleGroup(group, byUser, minSize, maxSize, samplePct, seed, whitelist))
      .values
  }

  def filterGroupsBySize(rdd: RDD[RecommenderPref],
                         byUser: Boolean,
                         minSize: Int = 0,
                         maxSize: Int = Int.MaxValue,
                         samplePct: Double = 1d,
                         seed: Long = 1234,
                         whiteList: Set[String] = Set.empty[String]): RDD[RecommenderPref] = {
    rdd
      .groupBy(p => if (byUser) p.userId else p.itemId)
      .flatMapValues(group => {
        val groupList = group.toList
        // Keeps or drops a whole group, deciding once per group id, whereas sampleGroup samples
        // individual members; with minSize 3, a group of 2 is dropped.
        if (groupList.size >= minSize && groupList.size <= maxSize) {
          val id = if (byUser) groupList.head.userId else groupList.head.itemId
          // The whitelist needs an exact id match here.
          if (whiteList.contains(id) || MLUtils.doubleHash(id, seed) < samplePct) {
            groupList
          } else {
            List.empty[RecommenderPref]
          }
        } else {
          List.empty[RecommenderPref]
        }
      }).values
  }

  def sampleGroupJava(group: java.lang.Iterable[RecommenderPref],
                      byUser: Boolean,
                      minSize: Int = 0,
                      maxSize: Int = Int.MaxValue,
                      samplePct: Double = 1d,
                      seed: Long = 1234,
                      whitelist: Set[String] = Set.empty[String]): java.lang.Iterable[RecommenderPref] = {
    import scala.collection.JavaConverters._
    // Converts the Java iterable to Scala, delegates to sampleGroup, and converts the result back.
    sampleGroup(group.asScala, byUser, minSize, maxSize, samplePct, seed, whitelist).asJava
  }

  def sampleGroup(group: Iterable[RecommenderPref],
                  byUser: Boolean,
                  minSize: Int = 0,
                  maxSize: Int = Int.MaxValue,
                  samplePct: Double = 1d,
                  seed: Long = 1234,
                  whitelist: Set[String] = Set.empty[String]): Iterable[RecommenderPref] = {
    // The group is traversed again by the size checks, map and flatMap below, so it must be
    // re-iterable.
    val groupSize = group.size
    if (groupSize >= minSize) {
      if (groupSize > maxSize) {
        return List.empty[RecommenderPref]
      }

      // update the group sizes
      val gp = if (byUser) {
        group.map(p => {
          p.copy(numInteractionsForUser = groupSize)
        })
      } else {
        group.map(p => {
          p.copy(numInteractionsForItem = groupSize)
        })
      }

      // now filter them down
      if (groupSize <= 2 || !(samplePct < 1d)) {
        gp
      } else {
        val sampled = gp.flatMap(p => {
          // The other side's id is lowercased before the whitelist and hash checks, and a
          // whitelist entry matches as a substring, so entry "ab" keeps id "xaby".
          val id = (if (byUser) p.itemId else p.userId).toLowerCase
          var keep = whitelist.exists(s => id.contains(s))
          if (keep || MLUtils.doubleHash(id, seed) < samplePct) {
            Some(p)
          } else {
            None
          }
        })
        // don't go below 2
        if (sampled.size < 2) gp.slice(0,2) else sampled
      }
    } else {
      List.empty[RecommenderPref]
    }
  }
}
