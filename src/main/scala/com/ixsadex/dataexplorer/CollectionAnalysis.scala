/*
 * Profiles one text field of a Solr collection and writes the findings back to Solr. run reads the
 * collection and passes the field to termCountsAnalysis, which yields a one-row summary (mean and
 * standard deviation of character length, word-count percentages) plus a per-row frame of length
 * differences. termOutlierAnalysis uses that frame, mean and deviation to keep rows far from the
 * mean. badDates runs only when a date field is configured; it rereads the collection and keeps
 * rows with future or near-epoch dates. Each result gets collection, timestamp and type columns
 * before being written.
 */
package com.ixsadex.dataexplorer

import java.text.SimpleDateFormat
import java.util.Calendar

import com.ixsadex.spark.job.config.dataexplorer.CollectionAnalysisJobConfig
import com.ixsadex.spark.util.DatasetLoader._
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, Dataset, Row, SparkSession}
import org.apache.spark.sql.SQLContext
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.apache.spark.storage.StorageLevel

/**
 * Empty class; the only use shown is as the logger's name source.
 */
class CollectionAnalysis {
}

object CollectionAnalysis {

  private val LOG: Logger = LoggerFactory.getLogger(classOf[CollectionAnalysis])

  /**
   * Returns the stats row, the per-row differences frame, the mean and the deviation; run hands
   * the last three to termOutlierAnalysis.
   */
  def termCountsAnalysis(sqlContext: SQLContext, tmpDF : DataFrame, config : CollectionAnalysisJobConfig):  Tuple4[DataFrame, DataFrame, Double, Double] = {

    LOG.info("Analyzing the term counts for your field.")
    val newNames = Seq("query_s", "word_count")
    import sqlContext.implicits._
    val wordCountsDF = tmpDF.map(row => {
      val q = row.getAs[String](config.getFieldToVectorize)
      // Splitting on a single space counts empty tokens too, so "red  shoe" with two spaces gives
      // 3 and " red" gives 2; a null field value would fail here.
      val mylist = q.split(" ")
      (q, mylist.length)
    }).toDF(newNames: _*)

    // Row count used as the divisor for the mean, deviation and percentages.
    val total = tmpDF.count().toDouble

    // Persisted because six filters and counts below reuse it.
    wordCountsDF.persist(StorageLevel.MEMORY_AND_DISK)
    //determine the average length of the query field
    val lengthsDF = tmpDF.withColumn("length", length(col(config.getFieldToVectorize)))
    // Lengths are in characters, not words; reduce throws on an empty dataset, so the input needs
    // at least one row.
    val sumLengths = lengthsDF.select("length").map(_(0).asInstanceOf[Int]).reduce(_ + _)
    // Lengths 4, 6 and 11 give 21 / 3 = 7.0.
    val average = (sumLengths / total).asInstanceOf[Double]
    LOG.info(s"The computed average is ${average.toString}")

    // Absolute distance from the mean, which termOutlierAnalysis compares against the deviation.
    val diffs = abs(lengthsDF.col("length") - average)
    //add the diffs column to the lengths df
    val squaredDiffs = (lengthsDF.col("length") - average ) *  (lengthsDF.col("length") - average )
    val diffsDF = lengthsDF.withColumn("squared_differences", squaredDiffs).withColumn("differences", diffs)
    // Population deviation, dividing by total rather than total - 1: for 4, 6, 11 with mean 7 the
    // squares sum to 26, 26 / 3 ≈ 8.67, root ≈ 2.94.
    val stdDev =  Math.sqrt(diffsDF.select("squared_differences").map(_(0).asInstanceOf[Double]).reduce(_ + _) / total)
    LOG.info(s"The computed standard deviation is ${stdDev.toString}")
    LOG.info(s"We are finished computing the word counts.")

    // Rounds to two decimals: 1 row of 3 gives 0.3333 * 10000 → 3333 → 33.33 percent.
    val onesPerc  =      (Math.round((wordCountsDF.filter(wordCountsDF("word_count") === 1).count() / total) * 10000)  * 1.0) / 100
    val twosPerc =      (Math.round((wordCountsDF.filter(wordCountsDF("word_count") === 2).count() / total) * 10000)  * 1.0) / 100
    val threesPerc =      (Math.round((wordCountsDF.filter(wordCountsDF("word_count") === 3).count() / total) * 10000)  * 1.0) / 100
    val foursPerc =      (Math.round((wordCountsDF.filter(wordCountsDF("word_count") === 4).count() / total) * 10000)  * 1.0) / 100
    val fivesPerc =      (Math.round((wordCountsDF.filter(wordCountsDF("word_count") === 5).count() / total) * 10000)  * 1.0) / 100
    // The last bucket collects every row with six or more words.
    val sixesPerc=      (Math.round((wordCountsDF.filter(wordCountsDF("word_count") >= 6).count() / total) * 10000)  * 1.0) / 100

    val stats = Seq("average_string_length", "stddev", "one_word_perc", "two_words_perc", "three_words_perc", "four_words_perc",
      "five_words_perc", "six_plus_words_perc", "collection", "type")
    // A single summary row, so the frame always has one row.
    val finalDF = Seq((average, stdDev, onesPerc, twosPerc, threesPerc, foursPerc, fivesPerc, sixesPerc, config.getTrainingCollection, "stats")).toDF(stats: _*)
      .withColumn("timestamp", lit(current_date()))

    //return the term stats DF and the DF with the differences between the length of the avg query
    return (finalDF, diffsDF, average, stdDev)
  }

  /**
   * Keeps rows strictly beyond stdDev times the configured deviation count: with mean 7, deviation
   * 2.94 and a count of 1, lengths 11 (diff 4) and 4 (diff 3) pass while 6 (diff 1) does not.
   */
  def termOutlierAnalysis(sqlContext: SQLContext, diffsDF : Dataset[Row], average : Double, stdDev: Double, config : CollectionAnalysisJobConfig) : Dataset[Row] = {
    LOG.info("Running outlier analysis")
    import sqlContext.implicits._
    val finalDF = diffsDF.filter(diffsDF("differences") > stdDev * config.getNumDeviations)
      .withColumn("collection", lit(config.getTrainingCollection()))
      .withColumn("timestamp", lit(current_date()))
      .withColumn("type", lit("outliers"))
      .persist(StorageLevel.MEMORY_AND_DISK)

    //return a dataframe with the term and the difference from the average query
    LOG.info("We are finished getting the documents that are more than N std dev away from average")
    // This count runs the persisted plan, so the caller's write reuses the cached rows.
    LOG.info(s"The final DF has a count of ${finalDF.count()}")
    return finalDF

  }

  /**
   * Rows whose date field is null fail both tests and are dropped.
   */
  def badDates(sqlContext: SQLContext, tmpDF : Dataset[Row], config : CollectionAnalysisJobConfig) : DataFrame = {
    LOG.info("Finding the bad dates ")
    val now = Calendar.getInstance().getTime()
    val myFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val myDate = myFormat.format(now)
    // Epoch instant formatted with the JVM default time zone.
    val zeroDate = myFormat.format(0)
    LOG.info("The current date is " + myDate)
    val expandedDF = tmpDF.withColumn("first_date", lit(zeroDate))
    // The pattern sorts in time order as text, so "after now" is a string comparison. 2419200
    // seconds is 28 days past the formatted epoch.
    val finalDF = expandedDF.filter(expandedDF(config.getDateField) > myDate || unix_timestamp(expandedDF(config.getDateField))
      - unix_timestamp(expandedDF("first_date")) <= 2419200)
      .withColumn("collection",lit(config.getTrainingCollection))
      .withColumn("timestamp",lit(current_date()))
      .withColumn("type", lit("bad_dates"))

    LOG.info(s"We are finished computing the bad dates. The final DF has a count of ${finalDF.count()}")
    finalDF

  }

  /**
   * Stats are written first; outliers depend on the differences frame that termCountsAnalysis
   * returns.
   */
  def run(sparkSession: SparkSession, config: CollectionAnalysisJobConfig) : Long = {

    LOG.info("Attempting to get data from Solr in the Collection analysis job")
    val tmpDF = flattenMultivaluedText(sparkSession.read.solr(config), config.getFieldToVectorize)
    LOG.info("Successfully got data from solr. The count is " + tmpDF.count())
    LOG.info("Attempting to generate Stats.")
    val (statsDF, diffsDF, average, stdDev) = termCountsAnalysis(sparkSession.sqlContext, tmpDF, config)
    LOG.info("Successfully generated term stats. Attempting to send data back to solr")
    statsDF.write.solr(config)
    LOG.info("Successfully sent stats back to solr.")
    LOG.info("Attempting to find outliers.")
    val (outlierDF) = termOutlierAnalysis(sparkSession.sqlContext, diffsDF, average, stdDev, config)
    LOG.info("Successfully generated outliers. Attempting to send data back to solr")
    outlierDF.write.solr(config)
    LOG.info("Successfully sent stats back to solr.")
    // A null or empty date field skips the date check entirely.
    if (config.dateField != null && config.dateField.nonEmpty) {
      LOG.info("Attempting to get date data from Solr.")
      // Reread without the text flattening, so badDates sees the raw rows.
      val datesDF = sparkSession.read.solr(config)
      LOG.info("Attempting to get bad dates")
      val badDatesDF = badDates(sparkSession.sqlContext, datesDF, config)
      LOG.info("Successfully generated bad dates. Attempting to send data back to solr")
      badDatesDF.write.solr(config)
      LOG.info("Successfully sent bad dates back to solr.")
    }
    // statsDF is not persisted, so this recomputes the one-row summary and returns 1.
    val statsCount = statsDF.count()
    LOG.info(s"Total stats count at end of job: ${statsCount}")
    statsCount
  }

}
