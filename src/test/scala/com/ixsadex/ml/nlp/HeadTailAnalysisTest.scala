package com.ixsadex.ml.nlp

import com.ixsadex.spark.analysis.LuceneTextAnalyzer
import org.apache.spark.sql.SparkSession
import org.junit.Assert.assertEquals
import org.junit.{AfterClass, BeforeClass, Test}

/**
 * Head/tail query analysis (job type "headTailAnalysis"): click counts per query, kept by the minimum number of
 * searches, rank the queries into head, torso and tail; tail queries get a reason and, when they resemble a head
 * query, a rewrite to it.
 */
class HeadTailAnalysisTest {

  @Test
  def tailQueriesAreExplainedAndRewrittenToHeadQueries(): Unit = {
    val spark = HeadTailAnalysisTest.spark
    import spark.implicits._
    val clicks = Seq("iphone case" -> 50, "laptop" -> 30, "usb cable" -> 10, "iphnoe case" -> 2,
      "red iphone case" -> 2, "garden gnome" -> 1, "tv" -> 40)
    val signals = (clicks.map { case (q, c) => (q, "click", c) } ++
      clicks.map { case (q, c) => (q, "response", c * 3) } :+ ("rare search", "click", 5) :+ ("rare search", "response", 1))
      .toDF("query", "type", "count_i")

    // "rare search" was issued once, "tv" is shorter than the minimum length
    val counts = HeadTailAnalysis.queryCounts(signals, "query", "type", "count_i", "click", Some("response"), 1, 3, 3)
      .as[(String, Double, Double)].collect().toSeq
    assertEquals(Set("iphone case", "laptop", "usb cable", "iphnoe case", "red iphone case", "garden gnome"), counts.map(_._1).toSet)

    val analyzer = new LuceneTextAnalyzer("""{"analyzers":[{"name":"StdLower","tokenizer":{"type":"standard"},"filters":[{"type":"lowercase"}]}],"fields":[{"regex":".+","analyzer":"StdLower"}]}""")
    val tables = HeadTailAnalysis.analyze(counts, q => analyzer.analyze("query", q), HeadTailParams(userHead = 2, userTail = 3, lenScale = 4))

    assertEquals(Seq("iphone case" -> "head", "laptop" -> "head", "usb cable" -> "torso", "iphnoe case" -> "tail",
      "red iphone case" -> "tail", "garden gnome" -> "tail"), tables.orderedQueries.map(q => q.query -> q.position))
    assertEquals(Seq(("iphnoe case", "spelling"), ("red iphone case", "rare_token"), ("garden gnome", "rare_token")),
      tables.tailReasons.map(r => (r._1, r._2)))
    // within 11 / 4 edits "iphnoe case" is a misspelling; the misspelling and the head query with an extra word go to "iphone case"; nothing resembles "garden gnome"
    assertEquals(Seq("iphnoe case" -> "iphone case", "red iphone case" -> "iphone case"), tables.tailRewrite.map(r => r._1 -> r._2))
    assertEquals(10.0 * 2 + math.log(50), tables.tailRewrite(1)._3, 1e-9)
    // the top 100 queries are all 95 clicks; half of the clicks come from the first query already
    assertEquals(("topQ", 100.0, 6, 95.0), tables.overallDistribution.head)
    assertEquals(("trafficPerc", 0.5, 1, 47.5), tables.overallDistribution.find(_._2 == 0.5).get)
    assertEquals(("trafficCount", 5.0, 3, 5.0), tables.overallDistribution.last)
    assertEquals(("head_events", 80.0), tables.summaryStat.find(_._1 == "head_events").get)
  }
}

object HeadTailAnalysisTest {
  var spark: SparkSession = _

  @BeforeClass def start(): Unit = {
    spark = SparkSession.builder().master("local[1]").appName("HeadTailAnalysisTest")
      .config("spark.ui.enabled", "false").config("spark.driver.host", "127.0.0.1")
      .config("spark.sql.shuffle.partitions", "2").getOrCreate()
  }

  @AfterClass def stop(): Unit = spark.stop()
}
