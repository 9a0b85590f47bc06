/*
 * Runs one step of several Spark job types in a local session, each on small in-memory data, and
 * checks what that step produces. The companion object holds the shared state: start builds the
 * session, the two-topic docs and the labeled texts before any test runs, and stop ends the
 * session after all of them. Each test reads its job config from JSON with the shared Jackson
 * mapper, then calls the job's own static step with that config. The solr and spark word sets are
 * disjoint, so the assertions can tell the two topics apart.
 */
package com.ixsadex.spark.job

import com.fasterxml.jackson.databind.ObjectMapper
import com.ixsadex.apollo.aggregation.SQLTemplateJobConfig
import com.ixsadex.apollo.client.resources.BlobClientResource
import com.ixsadex.apollo.service.aggregation.SQLHelper
import com.ixsadex.dataexplorer.CollectionAnalysis
import com.ixsadex.ml.nlp.MisspellingForSynonymList
import com.ixsadex.spark.job.config.clustering.ClusteringJobConfig
import com.ixsadex.spark.job.config.dataexplorer.CollectionAnalysisJobConfig
import com.ixsadex.spark.job.config.ml.{MisspellingForSynonymListJobConfig, RandomForestsClassifierJobConfig, Word2VecModelTrainingJobConfig}
import com.ixsadex.spark.ml.clustering.{ClusteringTask, LabelClusters, OutlierDetection}
import com.ixsadex.spark.job.config.sql.SparkSQLLoaderJobConfig
import com.ixsadex.spark.job.sql.{DefaultSolrDAO, SparkSQLLoader}
import com.ixsadex.spark.sql.{SQLExecutor, SQLParamsBuilder}
import com.ixsadex.spark.ml.recommenders.{ItemSimilarities, ItemSimilarity, RecommenderPref, SolrCollection}
import com.ixsadex.spark.ml.pipelines.{CountVectorizerFeaturizationPipeline, FeaturizationPipeline, ModelTrainer, RandomForestBuilder, Word2VecBuilder}
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.{AfterClass, BeforeClass, Test}

/**
 * Spark job types in local mode on documents the test makes, each through the step of the job
 * that follows the read from Solr: the job config comes from JSON as the job API receives it.
 */
class SparkJobTypesTest {
  import SparkJobTypesTest._

  /** doc_clustering: two topics of documents land in two clusters, each labeled with its words. */
  @Test
  def docClusteringSplitsTopics(): Unit = {
    // clusteringJson fixes kExact, kMin and kMax at 2, so the two topics are expected to fall into
    // exactly two clusters.
    val config = mapper.readValue(clusteringJson, classOf[ClusteringJobConfig])
    // The second result is the number of documents processed, which must match the input count.
    val (out, total) = ClusteringTask.runClustering(docs, docs.count(), config)
    assertEquals(docs.count(), total)
    // Maps each id to its cluster id and label; r.get(1) leaves the cluster id's type open.
    val clusterOf = out.select("id", "cluster_id", "cluster_label").collect()
      .map(r => r.getString(0) -> (r.get(1), r.getString(2))).toMap
    // The map is the failure message, so a failing run shows every assignment.
    assertTrue(clusterOf.toString, clusterOf("s0")._1 != clusterOf("k0")._1)
    // The filter is on the keys, so this checks that all twelve solr documents share one cluster.
    assertEquals(1, clusterOf.filter(_._1.startsWith("s")).values.map(_._1).toSet.size)
    // A label is a ", "-joined word list; one solr word in it is enough.
    assertTrue(clusterOf("s0")._2, clusterOf("s0")._2.split(", ").exists(solrWords.contains))
  }

  /** doc_clustering with word2vec vectors: every document gets a cluster. */
  @Test
  def docClusteringWithWord2VecClustersEveryDocument(): Unit = {
    // This only works while clusteringJson contains the exact text "w2vDimension":0; if that text
    // changes, replace does nothing and the test quietly runs without word2vec.
    val config = mapper.readValue(clusteringJson.replace("\"w2vDimension\":0", "\"w2vDimension\":8"), classOf[ClusteringJobConfig])
    val (out, total) = ClusteringTask.runClustering(docs, docs.count(), config)
    assertEquals(docs.count(), total)
    assertEquals(0L, out.where("cluster_id IS NULL").count())
  }

  /** cluster_labeling: each given cluster is labeled with the words of its own documents. */
  @Test
  def clusterLabelingNamesEachCluster(): Unit = {
    // The cluster column is the id's first letter, e.g. "s7" gives "s" and "k3" gives "k", so the
    // two given clusters are the two topics.
    val (features, vocab) = featurize(docs.withColumn("cluster", docs("id").substr(1, 1)))
    val labels = LabelClusters.findLabel(features, features.count(), FeaturizationPipeline.cvFeatures, vocab, "cluster", 3)
      .collect().map(r => r.getString(0) -> r.getAs[String]("cluster_labels").split(", ").toSet).toMap
    // Each cluster's labels must come only from its own topic's words.
    assertTrue(labels.toString, labels("s").subsetOf(solrWords) && labels("k").subsetOf(sparkWords))
  }

  /** outlier_detection: a small group of odd documents is found as an outlier group. */
  @Test
  def outlierDetectionFindsTheOddDocuments(): Unit = {
    // A stable val is needed to import the implicits, because spark is a var.
    val session = spark
    import session.implicits._
    // three distinct kinds of documents, so that three clusters are the three kinds
    val input = (Seq.tabulate(10)(i => (s"s$i", "solr search index query")) ++ Seq.tabulate(10)(i => (s"k$i", "spark executor driver stage")) ++
      Seq(("o0", "banana mango papaya"), ("o1", "banana mango papaya"))).toDF("rowid_for_clust", "body")
    // Outlier detection reads the count-vectorized features of the body column.
    val (features, vocab) = featurize(input)
    // The third result is not checked here.
    val (outliers, groups, _) = OutlierDetection.findOutliers(features, FeaturizationPipeline.cvFeatures,
      "rowid_for_clust", 3, 5.0, 7L, vocab, 3, "test")
    // Exactly one outlier group is expected, and it holds just the two fruit documents.
    assertEquals(1L, groups)
    assertEquals(Set("o0", "o1"), outliers.select("rowid_for_clust").as[String].collect().toSet)
  }

  /** collection_analysis: word-count shares and length statistics, and the length outliers. */
  @Test
  def collectionAnalysisCountsWordsAndFindsLongValues(): Unit = {
    val session = spark
    import session.implicits._
    // numDeviations 1 sets how far from the mean a query's length must be to count as an outlier.
    val config = mapper.readValue("""{"type":"collection_analysis","id":"ca","inputCollection":"queries","outputCollection":"ca_out",
      "queryField":"query","numDeviations":1}""", classOf[CollectionAnalysisJobConfig])
    // The character lengths are 4, 4, 9 and 35, and the word counts are 1, 1, 2 and 7.
    val queries = Seq("ipod", "ipod", "red shoes", "a very long query about many things").toDF("query")
    val (stats, diffs, average, stdDev) = CollectionAnalysis.termCountsAnalysis(spark.sqlContext, queries, config)
    val row = stats.collect().head
    // Two of the four queries are the one-word "ipod", giving 50.
    assertEquals(50.0, row.getAs[Double]("one_word_perc"), 0.0)
    // Only the seven-word query has six or more words: 1 of 4 is 25.
    assertEquals(25.0, row.getAs[Double]("six_plus_words_perc"), 0.0)
    // The average is over character lengths: 52 / 4 = 13.
    assertEquals((4 + 4 + 9 + 35) / 4.0, average, 1e-9)
    // Deviations from 13 are -9, -9, -4 and 22, so the spread is between 12 and 15, and only the
    // 35-character query lies beyond one deviation.
    val outliers = CollectionAnalysis.termOutlierAnalysis(spark.sqlContext, diffs, average, stdDev, config)
    assertEquals(Seq("a very long query about many things"), outliers.select("query").as[String].collect().toSeq)
  }

  /** tokenPhraseSpellCorrection: a rare query a letter away from a frequent one is corrected to it. */
  @Test
  def spellCorrectionPairsARareMisspellingWithTheFrequentWord(): Unit = {
    val session = spark
    import session.implicits._
    // writeValueAsString turns the analyzer JSON into an escaped JSON string literal, which is the
    // form the config field takes; the same is done at the other configs below.
    val config = mapper.readValue(s"""{"type":"tokenPhraseSpellCorrection","id":"spell","trainingCollection":"signals",
      "fieldToVectorize":"query","analyzerConfigQuery":${mapper.writeValueAsString(analyzer)},"signalDataIndicator":false,
      "minPrefix":1,"minMispellingLen":5,"maxDistance":2,"lastCharMatchBoost":1.0,"soundMatchBoost":3.0,"correctCntBoost":2.0,
      "editDistBoost":2.0,"correctionThreshold":0.8,"misspellingThreshold":0.8,"lenScale":5,"corMisRatio":3.0}""",
      classOf[MisspellingForSynonymListJobConfig])
    // Sixty frequent queries over three words, one misspelling each of laptop and keyboard, and
    // forty distinct queries seen once.
    val queries = (Seq.fill(30)("laptop") ++ Seq.fill(20)("monitor") ++ Seq.fill(10)("keyboard") ++
      Seq("laptpo", "keybord") ++ (1 to 40).map(i => s"item$i")).toDF("query")
    // The second DataFrame is empty, and the count passed with it is 0.
    val out = MisspellingForSynonymList.tokenCorrection(queries, Seq.empty[String].toDF("Foo"), 0L, config, None, spark)
    val pairs = out.collect().map(r => r.getAs[String]("misspelling") -> r.getAs[String]("correction")).toMap
    // keybord is one letter short of keyboard and at least minMispellingLen long; only this pair
    // is asserted, and all rows are printed on failure.
    assertEquals(out.collect().mkString("\n"), Some("keyboard"), pairs.get("keybord"))
  }

  /** random_forests_classifier: the trained forest (with an L2-normalized featurizer) predicts the topic. */
  @Test
  def randomForestClassifierPredictsTheTopic(): Unit = {
    val session = spark
    import session.implicits._
    // norm 2 selects L2 normalization in the featurizer, and randomSeed 7 makes the forest
    // reproducible.
    val config = mapper.readValue(s"""{"type":"random_forests_classifier","id":"rf","analyzerConfig":${mapper.writeValueAsString(analyzer)},
      "withIdf":true,"norm":2,"w2vDimension":0,"minDF":1.0,"maxDF":0.9,"trainingCollection":"docs","trainingLabelField":"label",
      "fieldToVectorize":"concatField","predictedLabelField":"predicted","gridSearch":false,"evaluationMetricType":"multiclass",
      "maxDepth":5,"maxBins":32,"numTrees":20,"randomSeed":7,"autoBalanceClasses":false,"minTrainingSamplesPerClass":1,
      "makeOtherClass":false,"minSparkPartitions":1}""", classOf[RandomForestsClassifierJobConfig])
    // The column names match fieldToVectorize and trainingLabelField in the config; the 24 texts
    // alternate 12 "s" and 12 "k".
    val model = ModelTrainer.trainDataFrame(labeled.toDF("concatField", "label"), config, new RandomForestBuilder(config))
    // Predictions come back in input order, so a solr text must map to "s" and a spark text to
    // "k".
    val predicted = model.transform(Seq("solr shard replica index", "spark driver stage shuffle").toDF("concatField"))
      .select("predicted").as[String].collect().toSeq
    assertEquals(Seq("s", "k"), predicted)
  }

  /** word2vec: the related terms the trained model gives a document are words of its own topic. */
  @Test
  def word2vecRelatesTermsOfOneTopic(): Unit = {
    val session = spark
    import session.implicits._
    // w2vDimension 8 and numRelatedTerms 2 mean each input gets two related terms in the "related"
    // field.
    val config = mapper.readValue(s"""{"type":"word2vec","id":"w2v","analyzerConfig":${mapper.writeValueAsString(analyzer)},
      "withIdf":false,"norm":2,"w2vDimension":8,"w2vWindowSize":5,"w2vMaxSentenceLength":100,"w2vStepSize":0.1,"w2vMaxIter":20,
      "minDF":1.0,"maxDF":0.9,"trainingCollection":"docs","fieldToVectorize":"concatField","randomSeed":7,"outputField":"related",
      "numRelatedTerms":2,"minSparkPartitions":1}""", classOf[Word2VecModelTrainingJobConfig])
    // The 24 texts repeated ten times give 240 training rows with no label column.
    val model = ModelTrainer.trainDataFrame(Seq.fill(10)(labeled.map(_._1)).flatten.toDF("concatField"), config, new Word2VecBuilder(config))
    val related = model.transform(Seq("solr index").toDF("concatField")).select("related").as[String].head()
    // Every space-separated related term must be a solr word.
    assertTrue(related, related.split(" ").forall(solrWords.contains))
  }

  /** parallel-bulk-loader: a JSON source is read as its config names it and reshaped by the config's SQL. */
  @Test
  def bulkLoaderReadsTheSourceAndAppliesItsSql(): Unit = {
    val session = spark
    import session.implicits._
    val dir = java.nio.file.Files.createTempDirectory("loader")
    // Files.write puts each string on its own line, which gives a JSON-lines file.
    java.nio.file.Files.write(dir.resolve("items.json"), java.util.Arrays.asList(
      """{"id":"1","name":"lamp","qty":3}""", """{"id":"2","name":"desk","qty":1}""", """{"id":"3","name":"sofa","qty":2}"""))
    // transformSql reads the loaded rows as _input; qty > 1 keeps lamp (3) and sofa (2) and drops
    // desk (1), and ORDER BY id fixes their order.
    val config = mapper.readValue(s"""{"type":"parallel-bulk-loader","id":"load","format":"json","path":"${dir.toUri}",
      "outputCollection":"items","transformSql":"SELECT id, upper(name) AS name_s FROM _input WHERE qty > 1 ORDER BY id"}""",
      classOf[SparkSQLLoaderJobConfig])
    // The same collection value is given to the DAO and to the loader.
    val collection = SolrCollection("localhost:9983", "items")
    val input = SparkSQLLoader.loadInputDataFrame(spark, new DefaultSolrDAO("run-1", collection), config, collection)
    val out = SparkSQLLoader.applySQLTransform(spark, input, config.getTransformSql, null)
    // Both kept names are upper-cased by the SQL.
    assertEquals(Seq("LAMP", "SOFA"), out.select("name_s").as[String].collect().toSeq)
  }

  /**
   * sql_template (and the SQL branch of aggregation): the click aggregation template, bound to its
   * parameters as the default click job binds them, sums counts and type-weighted, time-decayed
   * weights per query and document over the given signal types only.
   */
  @Test
  def sqlTemplateClickAggregationWeighsSignalTypes(): Unit = {
    val session = spark
    import session.implicits._
    // In this s-interpolated string, $$ becomes $ and \\\\ becomes \\, which JSON then reads as \.
    // The hidden parameter is a global regex replace on signalTypeWeights: each "type:weight"
    // followed by a comma or the end becomes the quoted type plus that separator, so
    // "click:1.0,cart:10.0" yields "'click','cart'".
    val template = mapper.readValue(s"""{"type":"sql_template","id":"clicks","inputCollection":"shop_signals",
      "sql":${mapper.writeValueAsString(SQLHelper.buildClickAggregationSQL())},
      "parameters":[{"key":"signalTypeWeights","value":"click:1.0,cart:10.0"}],
      "hiddenParameters":[{"key":"signalTypes","value":"_regex/signalTypeWeights/([\\\\w\\\\-\\\\.]*):([\\\\d\\\\.\\\\-]*)(,|$$)/'$$1'$$3/g"}]}""",
      classOf[SQLTemplateJobConfig])
    // The SQL comes from the template turned into an aggregator config, with the collection name
    // filled in.
    val sql = SQLHelper.prepareSql("shop_signals", "shop_signals", template.toAggregatorJobConfig().getAggregationType.sql)
    // All signals share this timestamp, so any time decay is the same for each of them and does
    // not change the ratio checked at the end.
    val now = new java.sql.Timestamp(System.currentTimeMillis())
    // The view signal is of a type with no weight, so it must not count. Doc A has one click of
    // count 2, and doc B has one click and one cart of count 1. If weight scales with count, that
    // gives B 1 + 10 = 11 against A's 2.
    val signals = Seq(("s1", "lamp", "A", "click", 2), ("s2", "lamp", "B", "click", 1), ("s3", "lamp", "B", "cart", 1),
      ("s4", "lamp", "A", "view", 5)).toDF("id", "query", "doc_id", "type", "count_i")
      .withColumn("timestamp_tdt", org.apache.spark.sql.functions.lit(now))
      .withColumn("fusion_query_id", org.apache.spark.sql.functions.lit("r1"))
    val executor = new SQLExecutor()
    // The blob client is a dynamic proxy whose every method returns an empty list, so each blob
    // lookup finds nothing. A method whose return type cannot hold a List would make the proxy
    // throw a ClassCastException.
    executor.setBlobClient(java.lang.reflect.Proxy.newProxyInstance(classOf[BlobClientResource].getClassLoader, Array(classOf[BlobClientResource]),
      (_: Any, _: java.lang.reflect.Method, _: Array[AnyRef]) => java.util.Collections.emptyList()).asInstanceOf[BlobClientResource])
    // getDf returns an Optional, and the rows are keyed by doc_id_s.
    val rows = executor.executePreparedSQL(spark, signals, "shop_signals", new SQLParamsBuilder().setId("clicks").build(), sql,
      new java.util.Date(now.getTime)).getDf.get().collect().map(r => r.getAs[String]("doc_id_s") -> r).toMap
    // A's count is the click's 2 alone; adding the view's 5 would give 7.
    assertEquals(2L, rows("A").getAs[Long]("aggr_count_i"))
    // 11 > 5 × 2 holds only if the cart weight of 10 applies.
    assertTrue(rows("B").getAs[Double]("weight_d") > 5 * rows("A").getAs[Double]("weight_d"))
  }

  /** item_similarity_recs: a user gets the items similar to those they have, not those they have. */
  @Test
  def itemSimilarityRecsRecommendNewItems(): Unit = {
    // User u already has A and B.
    val prefs = spark.sparkContext.parallelize(Seq(RecommenderPref("u", "A", 1.0), RecommenderPref("u", "B", 1.0)))
    val sims = spark.sparkContext.parallelize(Seq(ItemSimilarity("A", "C", 0.5), ItemSimilarity("B", "C", 0.3), ItemSimilarity("A", "B", 0.9)))
    // B is similar to A but already owned, so C is the only item left to recommend.
    assertEquals(Seq("C"), ItemSimilarities.generateRecsFromSimilarities(prefs, sims, 5).collect().map(_.itemId).toSeq)
  }
}

/**
 * The vars are filled by start and shared by every test.
 */
object SparkJobTypesTest {
  var spark: SparkSession = _
  var docs: DataFrame = _
  var labeled: Seq[(String, String)] = _
  val mapper = new ObjectMapper()
  /**
   * The two word sets are disjoint, six words each; the topic assertions depend on that.
   */
  val solrWords = Set("solr", "search", "index", "query", "shard", "replica")
  val sparkWords = Set("spark", "executor", "driver", "partition", "shuffle", "stage")
  /**
   * A standard tokenizer with lowercasing, applied to every field through the regex ".+".
   */
  val analyzer = """{"analyzers":[{"name":"StdLower","tokenizer":{"type":"standard"},"filters":[{"type":"lowercase"}]}],"fields":[{"regex":".+","analyzer":"StdLower"}]}"""
  /**
   * w2vDimension 0 means no word2vec here; one test swaps it for 8 by text replace. Trimming by
   * document length and by outliers is off, so all 24 docs stay.
   */
  val clusteringJson: String = s"""{"type":"doc_clustering","id":"clust","uidField":"id","trainingCollection":"docs","fieldToVectorize":"body",
    "analyzerConfig":${mapper.writeValueAsString(analyzer)},"clusteringMethod":"kmeans","clusterIdField":"cluster_id",
    "clusterLabelField":"cluster_label","freqTermField":"freq_terms","distToCenterField":"dist_to_center",
    "outputCollection":"docs_out","minDF":1.0,"maxDF":0.75,"norm":2,"kExact":2,"kMax":2,"kMin":2,"docLenTrim":false,
    "outlierTrim":false,"shortLen":0.0,"longLen":0.0,"numKeywordsPerLabel":3,"randomSeed":7,"outlierK":2,
    "outlierThreshold":1.0,"w2vDimension":0,"w2vWindowSize":5,"minDivisibleSize":0.0,"kDiscount":0.7}"""

  /** The count-vectorizer features the clustering jobs build, without the part-of-speech filter. */
  def featurize(df: DataFrame): (DataFrame, Array[String]) = {
    // The values 2, 1.0 and 0.75 are the ones clusteringJson gives for norm, minDF and maxDF.
    val featurizer = new CountVectorizerFeaturizationPipeline("body", analyzer, false, 2, 1.0, 0.75, true).fit(df)
    (featurizer.transform(df), featurizer.vocabulary)
  }

  @BeforeClass def start(): Unit = {
    // Two local cores, no UI, the loopback driver address, and two shuffle partitions keep the
    // tests fast and local.
    spark = SparkSession.builder().master("local[2]").appName("SparkJobTypesTest")
      .config("spark.ui.enabled", "false").config("spark.driver.host", "127.0.0.1")
      .config("spark.sql.shuffle.partitions", "2").getOrCreate()
    // The implicits import needs a stable val, because spark is a var.
    val session = spark
    import session.implicits._
    // A fixed seed makes the generated texts, and so the clustering and training results, the same
    // on every run.
    val rnd = new scala.util.Random(3)
    // Each text is 5 of a topic's 6 words in shuffled order.
    def text(words: Set[String]) = rnd.shuffle(words.toList).take(5).mkString(" ")
    // Even indices give solr text labeled "s" and odd ones spark text labeled "k", 12 of each.
    labeled = (0 until 24).map(i => if (i % 2 == 0) (text(solrWords), "s") else (text(sparkWords), "k"))
    // Ids "s0" to "s11" get solr text and "k0" to "k11" spark text; the tests read a document's
    // topic from the first letter of its id.
    docs = ((0 until 12).map(i => (s"s$i", text(solrWords))) ++ (0 until 12).map(i => (s"k$i", text(sparkWords))))
      .toDF("id", "body")
  }

  /**
   * Runs once after all tests and ends the shared session.
   */
  @AfterClass def stop(): Unit = spark.stop()
}
