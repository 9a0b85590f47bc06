package com.ixsadex.spark.ml.recommenders

import com.ixsadex.spark.job.config.recommender.ALSRecommenderSparkJobConfig
import org.apache.spark.sql.SparkSession
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.{AfterClass, BeforeClass, Test}

/**
 * The ALS recommender job (type "als_recommender") in Spark local mode: trains on preferences the
 * test makes and computes item recommendations per user and item-item similarities.
 */
class ALSRecommenderTest {

  @Test
  def recommendsItemsOfTheUsersGroup(): Unit = {
    val config = new ALSRecommenderSparkJobConfig("als-test", null, null, false, "signals", null,
      "recs", null, "sims", "*:*", 1, 1.0, "user", "item", "weight", 6, 2, 2, 2, 10, 1.0, 0.01, -1, 0, 13L,
      true, true, false, null, null, null, null)
    // Rank 2, one factor per group: ALS trains with its own random seed, and a larger rank let
    // noise put items of the other group among the nearest ones.
    // two groups of users, each with its own items; u0 has not seen a3 yet
    val prefs = for (g <- Seq("a", "b"); u <- 0 until 8; i <- 1 to 3 if !(g == "a" && u == 0 && i == 3))
      yield RecommenderPref(s"$g-u$u", s"$g$i", 1.0)
    val data = ALSRecommender.run(ALSRecommenderTest.spark.sparkContext.parallelize(prefs),
      ALSRecommenderTest.spark.sqlContext, config, None)

    val recsForU0 = data.recs.get.filter(_.userId == "a-u0").collect().sortBy(-_.weight).map(_.itemId)
    val bestB = recsForU0.indexWhere(_.startsWith("b"))
    assertTrue(recsForU0.mkString(","), recsForU0.indexOf("a3") >= 0 && (bestB < 0 || recsForU0.indexOf("a3") < bestB))

    val simsOfA1 = data.itemSims.get.filter(_.itemId == "a1").collect().map(_.otherItemId)
    assertTrue(simsOfA1.mkString(","), simsOfA1.nonEmpty && simsOfA1.forall(_.startsWith("a")))
  }

  @Test
  def implicitGridSearchKeepsTheHigherRecall(): Unit = {
    val prefs = for (g <- Seq("a", "b"); u <- 0 until 8; i <- 1 to 3) yield RecommenderPref(s"$g-u$u", s"$g$i", 1.0)
    val (train, test, pairs) = ALSRecommender.testTrainSplit(
      IndexedPreferences(ALSRecommenderTest.spark.sparkContext.parallelize(prefs)).ratings, Array(0.1, 0.9), 13L)
    val (_, earlierModel, _) = ALSRecommender.trainGridPoint(Double.PositiveInfinity, null, ALSParams(-1, -1.0, -1.0),
      ALSParams(1, 0.01, 1.0), true, 5, test, train, pairs)
    // all 6 items are among the top 100, so the new point recalls 1.0 and beats an earlier best of 0.5
    val (recall, _, params) = ALSRecommender.trainGridPoint(0.5, earlierModel, ALSParams(1, 0.01, 1.0),
      ALSParams(2, 0.01, 1.0), true, 5, test, train, pairs)
    assertEquals((1.0, ALSParams(2, 0.01, 1.0)), (recall, params))
  }
}

object ALSRecommenderTest {
  var spark: SparkSession = _

  @BeforeClass def start(): Unit = {
    spark = SparkSession.builder().master("local[2]").appName("ALSRecommenderTest")
      .config("spark.ui.enabled", "false").config("spark.driver.host", "127.0.0.1")
      .config("spark.sql.shuffle.partitions", "2").getOrCreate()
  }

  @AfterClass def stop(): Unit = spark.stop()
}
