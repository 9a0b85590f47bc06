package com.ixsadex.spark.job.ranking.metrics

import org.apache.spark.sql.SparkSession
import org.junit.Assert.assertEquals
import org.junit.{AfterClass, BeforeClass, Test}

/**
 * The ranking metrics job (job type "ranking_metrics"): a query pipeline's ranked results are scored against
 * ground truth in Spark local mode, per query and averaged over the queries that have ground truth.
 */
class RankingMetricsTest {

  @Test
  def resultsAreScoredAgainstGroundTruth(): Unit = {
    val sc = RankingMetricsTest.spark.sparkContext
    val ground = sc.parallelize(Seq(
      RankedDocument("shoes", "d1", 3), RankedDocument("shoes", "d2", 1), RankedDocument("hats", "d4", 2)))
    // ratings of pipeline results are their position scores; "gloves" has no ground truth and is left out
    val results = sc.parallelize(Seq(
      RankedDocument("shoes", "d1", 1.0), RankedDocument("shoes", "d3", 0.5), RankedDocument("shoes", "d2", 0.33),
      RankedDocument("hats", "d5", 1.0), RankedDocument("hats", "d4", 0.5), RankedDocument("gloves", "d9", 1.0)))
    val queries = Map("shoes" -> 0, "hats" -> 1, "gloves" -> 2)

    val out = RankingMetrics.runMetricsJob(ground, queries, results, 2, RankingMetricsTest.spark)

    // shoes: 1 of the top 2 relevant, 1 of 2 found; hats: 1 of 2, 1 of 1
    assertEquals(0.5, out.precision, 1e-6)
    assertEquals(0.75, out.recall, 1e-6)
    assertEquals((0.5 + 2.0 / 3) / 2, out.f1, 1e-6)
    val log2of3 = math.log(3) / math.log(2)
    assertEquals((3 / (3 + 1 / log2of3) + (2 / log2of3) / 2) / 2, out.ndcg, 1e-6)
    assertEquals(0.5, out.map, 1e-6)
  }

  @Test
  def aQueryWithGroundTruthButNoResultsCountsAsZero(): Unit = {
    val sc = RankingMetricsTest.spark.sparkContext
    val ground = sc.parallelize(Seq(RankedDocument("shoes", "d1", 3), RankedDocument("hats", "d4", 2)))
    // the pipeline found nothing for "hats"
    val results = sc.parallelize(Seq(RankedDocument("shoes", "d1", 1.0)))
    val queries = Map("shoes" -> 0, "hats" -> 1)

    val out = RankingMetrics.runMetricsJob(ground, queries, results, 2, RankingMetricsTest.spark)

    // shoes: 1 of the top 2 relevant, 1 of 1 found; hats: nothing found
    assertEquals(0.25, out.precision, 1e-6)
    assertEquals(0.5, out.recall, 1e-6)
  }
}

object RankingMetricsTest {
  var spark: SparkSession = _

  @BeforeClass def start(): Unit = {
    spark = SparkSession.builder().master("local[1]").appName("RankingMetricsTest")
      .config("spark.ui.enabled", "false").config("spark.driver.host", "127.0.0.1")
      .config("spark.sql.shuffle.partitions", "2").getOrCreate()
  }

  @AfterClass def stop(): Unit = spark.stop()
}
