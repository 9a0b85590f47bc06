package com.ixsadex.ml.nlp

import java.sql.Timestamp
import java.time.format.DateTimeFormatter

import com.ixsadex.spark.ZKConnection
import com.ixsadex.spark.analysis.LuceneTextAnalyzer
import com.ixsadex.spark.job.config.ml.SynonymDetectionJobConfig
import com.ixsadex.spark.util._
import com.ixsadex.spark.util.DatasetLoader.SolrIOJobConfigWriter
import com.ixsadex.utils.QueryRewriteJobsHelper
import com.ixsadex.utils.QueryRewriteJobsHelper.uuidUDF
import org.apache.solr.client.solrj.SolrQuery
import org.apache.spark.sql._
import org.apache.spark.sql.functions._
import org.slf4j.{Logger, LoggerFactory}

class SynonymDetection

/**
 * Finds similar queries and synonym pairs from click signals. Two queries are similar when the documents their
 * users clicked overlap: the cosine of their per-document click counts reaches the similarity threshold. Two
 * similar queries that differ in exactly one token (after the query analyzer) make that token pair a
 * synonym candidate; its score is the share of the similar pairs holding either token that support the pair, and
 * candidates below the overlap threshold are dropped.
 */
object SynonymDetection {
  private val LOG: Logger = LoggerFactory.getLogger(classOf[SynonymDetection])

  val SOURCE_TYPE = "synonymDetection"

  /** Query pairs (each pair once, query < similar_query) with their click totals and cosine similarity. */
  def similarQueries(signals: DataFrame, queryField: String, docIdField: String, countField: String,
                     minDocs: Int, threshold: Double): DataFrame = {
    val clicks = signals
      .select(lower(trim(col(queryField).cast("string"))).as("query"), col(docIdField).cast("string").as("doc"),
        col(countField).cast("double").as("cnt"))
      .where(col("query").isNotNull && length(col("query")) > 0 && col("doc").isNotNull)
      .groupBy("query", "doc").agg(sum("cnt").as("cnt"))
    val perQuery = clicks.groupBy("query")
      .agg(countDistinct("doc").as("docs"), sum("cnt").as("query_count"), sqrt(sum(col("cnt") * col("cnt"))).as("norm"))
      .where(col("docs") >= minDocs)
    val kept = clicks.join(perQuery.select("query"), "query")
    val a = kept.select(col("query").as("q1"), col("doc"), col("cnt").as("c1"))
    val b = kept.select(col("query").as("q2"), col("doc"), col("cnt").as("c2"))
    val dots = a.join(b, "doc").where(col("q1") < col("q2"))
      .groupBy("q1", "q2").agg(sum(col("c1") * col("c2")).as("dot"))
    val n1 = perQuery.select(col("query").as("q1"), col("norm").as("n1"), col("query_count"))
    val n2 = perQuery.select(col("query").as("q2"), col("norm").as("n2"), col("query_count").as("similar_query_count"))
    dots.join(n1, "q1").join(n2, "q2")
      .withColumn("similarity", col("dot") / (col("n1") * col("n2")))
      .where(col("similarity") >= threshold)
      .select(col("q1").as("query"), col("q2").as("similar_query"), col("query_count").cast("int").as("query_count"),
        col("similar_query_count").cast("int").as("similar_query_count"), col("similarity"))
  }

  /**
   * Token pairs from similar queries that differ in one token: surface_form, synonym, similarity (the support
   * share), count (number of supporting query pairs).
   */
  def synonymPairs(similar: DataFrame, tokenize: String => Seq[String], threshold: Double): DataFrame = {
    import similar.sparkSession.implicits._
    val pairs = similar.select("query", "similar_query").as[(String, String)].collect().toSeq.map {
      case (q1, q2) => (tokenize(q1), tokenize(q2))
    }
    // the token pair (in order) where two token lists of the same length differ in exactly one place
    def differing(t1: Seq[String], t2: Seq[String]): Option[(String, String)] =
      if (t1.size != t2.size || t1.isEmpty) None
      else t1.zip(t2).filter { case (x, y) => x != y } match {
        case Seq((x, y)) => Some(if (x < y) (x, y) else (y, x))
        case _ => None
      }
    val support = pairs.flatMap { case (t1, t2) => differing(t1, t2) }.groupBy(identity).mapValues(_.size)
    val holding = pairs.flatMap { case (t1, t2) => (t1 ++ t2).distinct }.groupBy(identity).mapValues(_.size)
    support.toSeq.map { case ((x, y), n) =>
      (x, y, n.toDouble / (holding(x) + holding(y) - n), n)
    }.filter(_._3 >= threshold).toDF("surface_form", "synonym", "similarity", "count")
  }

  /**
   * Reads the signals of the training collection, writes similar query pairs ("simq") and synonyms ("synonym")
   * as query rewrites tagged with the run id, and returns how many the output collection holds for the run.
   */
  def run(spark: SparkSession, config: SynonymDetectionJobConfig, jobRunId: String): Long = {
    require(config.getTrainingCollection != null && config.getTrainingCollection.nonEmpty, "SynonymDetection:inputCollection cannot be empty.")
    val outputCollection = QueryRewriteJobsHelper.getOutputCollection(config.getOutputCollection, config.getTrainingCollection)
    val zkConnection: ZKConnection = FusionUtil.getApiZKConnection
    val outputCollZkHost = FusionUtil.getZkHost(outputCollection, zkConnection)

    val analyzer = new LuceneTextAnalyzer(config.getAnalyzerConfigQuery)
    require(analyzer.isValid, "Bad lucene analysis config: " + analyzer.invalidMessages)
    // the analyzer's own stop filter drops the stop words
    val tokenize = (q: String) => analyzer.analyze("query", q)

    var inputDF = DatasetLoader.SolrIOJobConfigLoader(spark.read).solr(config)
    if (inputDF.schema.fieldNames.isEmpty || inputDF.head(1).isEmpty) {
      LOG.info(s"SynonymDetection:No data to read from collection ${config.getTrainingCollection}")
      return 0
    }
    val countField = Option(config.getCountField).getOrElse("count_i")
    if (!inputDF.schema.fieldNames.contains(countField)) inputDF = inputDF.withColumn(countField, lit(1))

    val similar = similarQueries(inputDF, Option(config.getFieldToVectorize).getOrElse("query"),
      Option(config.getDocIdField).getOrElse("doc_id"), countField,
      Option(config.getMinQueryCount).map(_.intValue).getOrElse(5), Option(config.getSimilarityThreshold).map(_.doubleValue).getOrElse(0.5)).cache()
    val synonyms = synonymPairs(similar, tokenize, Option(config.getOverlapThreshold).map(_.doubleValue).getOrElse(0.01))

    val time = DateTimeFormatter.ISO_INSTANT.format(new Timestamp(System.currentTimeMillis).toInstant)
    val review = if (Boolean.unbox(Option(config.getEnableAutoPublish).getOrElse(java.lang.Boolean.FALSE))) "auto" else "pending"
    def tagged(df: DataFrame, rewriteType: String) = df
      .withColumn("id", uuidUDF()).withColumn("type", lit(rewriteType)).withColumn("doc_type", lit("query_rewrite"))
      .withColumn("aggr_job_id_s", lit(jobRunId)).withColumn("source", lit(config.getId))
      .withColumn("sourceType", lit(SOURCE_TYPE)).withColumn("createdOn", lit(time))
      .withColumn("review", lit(review)).withColumn("deployed", lit(false))

    val out = tagged(similar.toDF(), "simq").unionByName(tagged(synonyms
      .select(col("surface_form").as("query"), col("synonym").as("similar_query"), col("count").as("query_count"),
        col("count").as("similar_query_count"), col("similarity")), "synonym"))
    if (out.head(1).nonEmpty) {
      DatasetLoader.SolrIOJobConfigWriter(out.write).solr(config, Some(outputCollection), commit = true)
      SolrSupport.getCachedCloudClient(outputCollZkHost).commit(outputCollection)
      if (outputCollection.endsWith("_query_rewrite_staging"))
        QueryRewriteJobsHelper.publishAutoReviewedQueryRewrites(zkConnection, "synonym", outputCollection)
    }
    similar.unpersist()

    val outputTotal = SolrQuerySupport.getNumDocsFromSolr(outputCollection, outputCollZkHost, Some(new SolrQuery("aggr_job_id_s:" + jobRunId)))
    LOG.info(s"SynonymDetection:Wrote $outputTotal pairs to collection $outputCollection.")
    outputTotal
  }
}
