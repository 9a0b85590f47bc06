package com.ixsadex.spark.ml

import com.ixsadex.spark.ml.recommenders.RecommenderPref
import org.apache.spark.sql.SparkSession
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

/**
 * The item co-occurrence similarity job (type "cooccurrence"): log-likelihood similarities of
 * items that the same users interacted with, in Spark local mode.
 */
class LogLikelihoodSimilarityTest {

  @Test
  def itemsBoughtTogetherAreSimilar(): Unit = {
    val spark = SparkSession.builder().master("local[2]").appName("LogLikelihoodSimilarityTest")
      .config("spark.ui.enabled", "false").config("spark.driver.host", "127.0.0.1").getOrCreate()
    try {
      // users of group a interact with a1..a3, of group b with b1..b3; u0 of each group also with c
      val prefs = for (g <- Seq("a", "b"); u <- 0 until 6; i <- Seq("1", "2", "3") ++ (if (u == 0) Seq("c") else Nil))
        yield RecommenderPref(s"$g-u$u", if (i == "c") "c" else s"$g$i", 1.0)
      val sims = LogLikelihoodSimilarity.computeLLRItemSims(spark.sparkContext.parallelize(prefs), spark.sqlContext, 2)
        .collect()

      val ofA1 = sims.filter(_._1 == "a1")
      assertEquals(ofA1.mkString(","), 2, ofA1.length)
      assertTrue(ofA1.mkString(","), ofA1.forall(s => s._2.startsWith("a") && s._3 > 0 && s._3 < 1))
    } finally {
      spark.stop()
    }
  }

  @Test
  def laterItemsOfAHistoryGetSimilarItems(): Unit = {
    val spark = SparkSession.builder().master("local[2]").appName("LogLikelihoodSimilarityTest")
      .config("spark.ui.enabled", "false").config("spark.driver.host", "127.0.0.1").getOrCreate()
    try {
      // every user takes a before b, or c before d; one partition keeps that order in each history
      val prefs = for (g <- Seq("ab", "cd"); u <- 0 until 4; i <- g) yield RecommenderPref(s"$g-u$u", i.toString, 1.0)
      val sims = LogLikelihoodSimilarity.computeLLRItemSims(spark.sparkContext.parallelize(prefs, 1), spark.sqlContext, 2)
        .collect()

      assertEquals(sims.mkString(","), Seq("a"), sims.filter(_._1 == "b").map(_._2).toSeq)
    } finally {
      spark.stop()
    }
  }
}
