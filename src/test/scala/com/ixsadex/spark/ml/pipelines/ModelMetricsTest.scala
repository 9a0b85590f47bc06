package com.ixsadex.spark.ml.pipelines

import org.apache.spark.mllib.evaluation.MulticlassMetrics
import org.apache.spark.sql.SparkSession
import org.junit.Assert.assertEquals
import org.junit.{AfterClass, BeforeClass, Test}

/**
 * ModelMetrics names the rows and columns of the confusion matrix with the string indexer's labels.
 */
class ModelMetricsTest {

  @Test
  def labelAbsentFromTheTestDataLeavesTheOthersNamedRight(): Unit = {
    // (prediction, label) over label indices 0 and 2: no test row has label 1 ("b")
    val predictionAndLabels = ModelMetricsTest.spark.sparkContext.parallelize(Seq((0.0, 0.0), (0.0, 0.0), (2.0, 2.0), (0.0, 2.0)))
    val metrics = ModelMetrics(Some(new MulticlassMetrics(predictionAndLabels)), Some(Array("a", "b", "c")))
    assertEquals(Map("a" -> List(("a", 2.0), ("c", 0.0)), "c" -> List(("a", 1.0), ("c", 1.0))), metrics.confusionMatrix)
    assertEquals(Map("a" -> 1.0, "c" -> 0.5), metrics.classAccuracies)
  }
}

object ModelMetricsTest {
  var spark: SparkSession = _

  @BeforeClass def start(): Unit = {
    spark = SparkSession.builder().master("local[2]").appName("ModelMetricsTest")
      .config("spark.ui.enabled", "false").config("spark.driver.host", "127.0.0.1").getOrCreate()
  }

  @AfterClass def stop(): Unit = spark.stop()
}
