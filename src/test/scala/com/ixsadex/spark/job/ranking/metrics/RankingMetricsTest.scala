package com.ixsadex.spark.job.ranking.metrics

import org.apache.spark.sql.SparkSession
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * The ranking metrics of an experiment (RS-07): a pipeline's ranked results per query against the
 * ground truth, as precision, recall, F1, NDCG (ground truth weight as gain) and MAP at k, averaged
 * over the queries, in Spark local mode.
 */
class RankingMetricsTest {

  @Test
  def pipelineResultsAreScoredAgainstTheGroundTruth(): Unit = {
    val spark = SparkSession.builder().master("local[2]").appName("RankingMetricsTest")
      .config("spark.ui.enabled", "false").config("spark.driver.host", "127.0.0.1").getOrCreate()
    try {
      val sc = spark.sparkContext
      val ground = sc.parallelize(Seq(RankedDocument("q1", "d1", 3.0), RankedDocument("q1", "d2", 1.0), RankedDocument("q2", "d4", 1.0)))
      // higher rating = higher position in the pipeline's results
      val experiment = sc.parallelize(Seq(RankedDocument("q1", "d1", 2.0), RankedDocument("q1", "d3", 1.0),
        RankedDocument("q2", "d5", 2.0), RankedDocument("q2", "d4", 1.0)))

      val out = RankingMetrics.runMetricsJob(ground, Map("q1" -> 0, "q2" -> 1), experiment, 2, spark)

      val log2of3 = math.log(3) / math.log(2)
      assertEquals(0.5, out.precision, 1e-9)
      assertEquals((0.5 + 1.0) / 2, out.recall, 1e-9)
      assertEquals((0.5 + 2.0 / 3) / 2, out.f1, 1e-9)
      assertEquals((3.0 / (3.0 + 1 / log2of3) + 1 / log2of3) / 2, out.ndcg, 1e-9)
      assertEquals(0.5, out.map, 1e-9)
    } finally {
      spark.stop()
    }
  }
}
