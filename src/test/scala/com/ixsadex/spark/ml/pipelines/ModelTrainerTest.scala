/*
 * Trains a logistic regression text classifier on a small two-class corpus in a shared local Spark
 * session and checks that it labels two unseen sentences correctly. The companion object starts
 * one session before the class's tests and stops it after, and trainingData reads that session, so
 * it only works once start has run. Training goes through ModelTrainer.trainDataFrame with the
 * config and an LRModelBuilder built from the same config. The fitted model is then applied to a
 * DataFrame holding only the text column.
 */
package com.ixsadex.spark.ml.pipelines

import com.ixsadex.spark.job.config.ml.LRClassifierTrainingJobConfig
import com.ixsadex.spark.ml.AnalyzerSchemasHolder
import org.apache.spark.sql.SparkSession
import org.junit.Assert.assertTrue
import org.junit.{AfterClass, BeforeClass, Test}

/**
 * The logistic regression classifier training (job type "logistic_regression_classifier_trainer"):
 * ModelTrainer featurizes the text, indexes the labels and fits the LR model in Spark local mode.
 */
class ModelTrainerTest {

  // norm 0: no Normalizer, a Spark 2.4 UnaryTransformer whose lambda fails Spark's UDF check on Java 17
  private val config = new LRClassifierTrainingJobConfig(
    "lr-test", "lr-model", AnalyzerSchemasHolder.noHTMLstdAnalyzerSchema, true, 0, 0, 8, 1000, 0.025, 1,
    0.0, 0.9, "solr", "docs", "*:*", 1.0, null, "out", true, "label", "text", "text", "predictedLabel",
    0.0, 0.0, 50, false, "multiclass", 1234L, false, 1, false, "Other", false, 1)

  /**
   * Builds 60 rows: five sport and five food sentences, each set repeated six times, so each label
   * has 30 rows.
   */
  private def trainingData() = {
    // The implicits import needs a stable identifier, and the companion's spark is a var, so it is
    // copied into a local val first.
    val spark = ModelTrainerTest.spark
    import spark.implicits._
    val sport = Seq("football match goal team", "team wins the match", "goal scored by the striker",
      "the team played football", "striker scores a goal")
    val food = Seq("bake bread with flour", "bread and butter recipe", "recipe for flour cake",
      "cake with butter and sugar", "bake a sugar cake")
    (Seq.fill(6)(sport).flatten.map((_, "sport")) ++ Seq.fill(6)(food).flatten.map((_, "food")))
      .toDF("concatField", "label")
  }

  @Test
  def trainedModelPredictsTheLabels(): Unit = {
    val model = ModelTrainer.trainDataFrame(trainingData(), config, new LRModelBuilder(config))
    val spark = ModelTrainerTest.spark
    import spark.implicits._
    // The input has no label column, so the model must predict from concatField alone; each
    // sentence shares words with only one class, such as goal and team against sugar, flour and
    // bread.
    val predicted = model.transform(Seq("a goal for the team", "sugar and flour for the bread").toDF("concatField"))
      .select("predictedLabel").as[String].collect().toSeq
    assertTrue(predicted.toString, predicted == Seq("sport", "food"))
  }
}

object ModelTrainerTest {
  var spark: SparkSession = _

  @BeforeClass def start(): Unit = {
    // Two shuffle partitions keep local shuffles small, and binding the driver to the loopback
    // address avoids resolving the machine's host name.
    spark = SparkSession.builder().master("local[2]").appName("ModelTrainerTest")
      .config("spark.ui.enabled", "false").config("spark.driver.host", "127.0.0.1")
      .config("spark.sql.shuffle.partitions", "2").getOrCreate()
  }

  @AfterClass def stop(): Unit = spark.stop()
}
