/*
 * Loads a text field from Solr, flattens multi-valued entries, pairs values up, scores each pair
 * by Levenshtein edit distance and writes the close pairs back to Solr. run drives this path:
 * load, generateDistancesSmarter, write, then count. generateDistances is an all-pairs alternative
 * built on a self cross join. generateDistancesSmarter compares each value only against the most
 * frequent values, held in a broadcast. Both keep pairs under the configured max distance and
 * within a length-relative bound.
 */
package com.ixsadex.dataexplorer

import com.ixsadex.ml.nlp.NLPUtil
import com.ixsadex.spark.job.config.dataexplorer.LevenshteinSpellCheckingJobConfig
import com.ixsadex.spark.util.DatasetLoader
import org.apache.spark.sql.functions._
import org.apache.spark.sql._
import org.apache.spark.storage.StorageLevel
import org.slf4j.LoggerFactory

class LevenshteinSpellChecking {
}

object LevenshteinSpellChecking {
  private val LOG = LoggerFactory.getLogger(classOf[LevenshteinSpellChecking])

  def generateDistances(sqlContext: SQLContext, tmpDF: DataFrame, config: LevenshteinSpellCheckingJobConfig): DataFrame = {
    import sqlContext.implicits._
    LOG.info("We are in the generate distances job")

    LOG.info("Attempting a cross join of the dataframe against itself")
    val newNames = Seq("querySet1", "querySet2")

    val fullTestDataFrame = tmpDF.distinct()
    val testDataFrame = fullTestDataFrame.select(config.getFieldToVectorize)
    // The cross join squares the row count, so 1,000 distinct values give 1,000,000 pairs before
    // any filtering.
    val pairsDF = testDataFrame.crossJoin(testDataFrame).toDF(newNames: _*)

    LOG.info("Filtering the pairs to minimize number of comparisons")
    val filteredEqualPairsDF = pairsDF.filter(pairsDF("querySet1") =!= pairsDF("querySet2"))
    // The length difference is signed, so a pair passes when querySet1 is shorter, or longer by
    // less than the max distance.
    val filteredPairsDF = filteredEqualPairsDF.filter(length(col("querySet1")) - length(col("querySet2")) < config.getMaxDistance)
    // Sorting each pair lexicographically makes (b,a) and (a,b) identical, so the following
    // distinct keeps one copy.
    val orderedDF = filteredPairsDF.map(row => {
      val query1 = row.getAs[String]("querySet1")
      val query2 = row.getAs[String]("querySet2")
      if (query2.compareTo(query1) < 0) {
        (query2, query1)
      } else {
        (query1, query2)
      }
    }).toDF(newNames: _*).distinct()
    // Persisted because both the logged count and the returned frame are computed from it.
    orderedDF.persist(StorageLevel.MEMORY_AND_DISK)

    LOG.info("Generating distances")
    val distances = levenshtein(orderedDF("querySet1"), orderedDF("querySet2"))
    val fullFinalDF = orderedDF.withColumn("distances", distances)

    val finalDF = fullFinalDF.filter(fullFinalDF("distances") < config.getMaxDistance)
      .withColumn("collection", lit(config.getTrainingCollection))
      .withColumn("timestamp", lit(current_timestamp()))
      .filter($"distances" <= length($"querySet1") / 2 && $"distances" <= length($"querySet2") / 2)

    // This counts the frame before the final filters and starts a Spark job.
    LOG.info("Successfully generated the distances. The final df has a count of " + fullFinalDF.count())

    finalDF
  }

  def generateDistancesSmarter(sparkSession: SparkSession, tmpDF: DataFrame, config: LevenshteinSpellCheckingJobConfig): DataFrame = {
    import sparkSession.implicits._
    val countsDF = tmpDF.groupBy(config.getFieldToVectorize).count().orderBy(desc("count")).rdd
    // The most frequent queries are broadcast and every query is compared against them
    val headArray: Array[Row] = countsDF.take(config.getHeadSize)
    val headBroadcast = tmpDF.sqlContext.sparkContext.broadcast(headArray.toSeq)
    val queryNames = Seq("otherQuery", "otherQueryCount", "headQuery", "headQueryCount", "distance")

    val rdd = countsDF.flatMap(row => {
      val query1 = row.getAs[String](config.getFieldToVectorize)
      val query1Count = row.getAs[Long]("count")

      headBroadcast.value.map(headRow => {
        val query2 = headRow.get(0).toString
        val query2Count = headRow.get(1).asInstanceOf[Long]

        val dist = NLPUtil.levenshteinDistance(query1, query2)
        (query1, query1Count, query2, query2Count, dist)
      })
    })

    // A distance of 0 means identical strings, such as a head value matched with itself. With
    // lenScale 3, "hello" vs "hallo" gives 1 <= 5/3, so the pair is kept.
    val finalDF = rdd.toDF(queryNames: _*).filter($"distance" < config.getMaxDistance && $"distance" > 0 &&
      $"distance" <= round(length($"otherQuery") * 1.0) / config.getLenScale &&
      $"distance" <= round(length($"headQuery") * 1.0) / config.getLenScale)

    finalDF
  }

  def run(sparkSession: SparkSession, config: LevenshteinSpellCheckingJobConfig): Long = {
    val tmpDF = DatasetLoader.flattenMultivaluedText(DatasetLoader.SolrIOJobConfigLoader(sparkSession.read).solr(config),
      config.getFieldToVectorize)

    // The count is guarded because it forces a full load just for logging.
    if (LOG.isDebugEnabled) {
      LOG.debug("Successfully got data from solr. The count is" + tmpDF.count())
    }

    LOG.info("Attempting to generate Distances.")
    val returnedDF = generateDistancesSmarter(sparkSession, tmpDF, config)

    LOG.info("Successfully generated Distances. Attempting to send data back to solr.")
    DatasetLoader.SolrIOJobConfigWriter(returnedDF.write).solr(config)
    LOG.info("Successfully sent data back to solr.")

    // returnedDF is not persisted, so this count recomputes the whole pipeline.
    returnedDF.count()
  }
}
