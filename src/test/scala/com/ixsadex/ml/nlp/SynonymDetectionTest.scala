package com.ixsadex.ml.nlp

import com.ixsadex.spark.analysis.LuceneTextAnalyzer
import org.apache.spark.sql.SparkSession
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.{AfterClass, BeforeClass, Test}

/**
 * Synonym detection (job type "synonymDetection"): queries whose clicks land on the same documents are similar,
 * and similar queries that differ in one token give a synonym pair; queries with too few clicked documents are
 * not compared.
 */
class SynonymDetectionTest {

  @Test
  def similarQueriesAndSynonymsComeFromSharedClicks(): Unit = {
    val spark = SynonymDetectionTest.spark
    import spark.implicits._
    val signals = Seq(
      ("TV stand", "d1", 5), ("tv stand", "d2", 3), ("tv stand", "d3", 2),
      ("television stand", "d1", 4), ("television stand", "d2", 3), ("television stand", "d3", 1),
      ("tv mount", "d1", 1), ("tv mount", "d4", 5), ("tv mount", "d5", 5),
      ("tv stands", "d1", 9)).toDF("query", "doc_id", "count_i")

    val similar = SynonymDetection.similarQueries(signals, "query", "doc_id", "count_i", 2, 0.5)
    val rows = similar.collect()
    assertEquals(rows.mkString(","), 1, rows.length)
    assertEquals("television stand", rows(0).getAs[String]("query"))
    assertEquals("tv stand", rows(0).getAs[String]("similar_query"))
    assertEquals(8, rows(0).getAs[Int]("query_count"))
    assertEquals(10, rows(0).getAs[Int]("similar_query_count"))
    assertEquals(31 / (math.sqrt(38) * math.sqrt(26)), rows(0).getAs[Double]("similarity"), 1e-9)

    val analyzer = new LuceneTextAnalyzer("""{"analyzers":[{"name":"StdLower","tokenizer":{"type":"standard"},"filters":[{"type":"lowercase"}]}],"fields":[{"regex":".+","analyzer":"StdLower"}]}""")
    val synonyms = SynonymDetection.synonymPairs(similar, q => analyzer.analyze("query", q), 0.01).collect()
    assertEquals(1, synonyms.length)
    assertEquals(("television", "tv", 1.0, 1),
      (synonyms(0).getString(0), synonyms(0).getString(1), synonyms(0).getDouble(2), synonyms(0).getInt(3)))

    // a higher click-overlap threshold leaves no similar queries and so no synonyms
    assertTrue(SynonymDetection.similarQueries(signals, "query", "doc_id", "count_i", 2, 0.999).collect().isEmpty)
  }
}

object SynonymDetectionTest {
  var spark: SparkSession = _

  @BeforeClass def start(): Unit = {
    spark = SparkSession.builder().master("local[1]").appName("SynonymDetectionTest")
      .config("spark.ui.enabled", "false").config("spark.driver.host", "127.0.0.1")
      .config("spark.sql.shuffle.partitions", "2").getOrCreate()
  }

  @AfterClass def stop(): Unit = spark.stop()
}
