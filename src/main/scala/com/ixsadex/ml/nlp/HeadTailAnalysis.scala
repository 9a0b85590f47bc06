package com.ixsadex.ml.nlp

import java.io.{File, InputStream}
import java.nio.file.{Files, StandardCopyOption}
import java.sql.Timestamp
import java.time.format.DateTimeFormatter

import com.ixsadex.apollo.client.resources.BlobClientResource
import com.ixsadex.spark.analysis.LuceneTextAnalyzer
import com.ixsadex.spark.job.config.ml.HeadTailAnalysisJobConfig
import com.ixsadex.spark.util.{DatasetLoader, FusionUtil, SolrSupport}
import com.ixsadex.spark.util.DatasetLoader.SolrIOJobConfigWriter
import com.ixsadex.utils.QueryRewriteJobsHelper
import com.ixsadex.utils.QueryRewriteJobsHelper.uuidUDF
import org.apache.commons.text.similarity.LevenshteinDistance
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.functions._
import org.slf4j.{Logger, LoggerFactory}

import scala.collection.JavaConverters._

/** Documents written per table by one head/tail analysis run. */
case class HeadTailAnalysisOutput(orderedQueriesDocCount: Long, orderedTokensDocCount: Long, overallDistributionDocCount: Long,
                                  summaryStatDocCount: Long, tailReasonsDocCount: Long, tailRewriteDocCount: Long,
                                  tokenStatsDocCount: Long)

/** One query with its main-event count (e.g. clicks), filter-event count (e.g. searches), rank and position. */
case class QueryStat(query: String, count: Double, searches: Double, rank: Int, position: String, tokens: Seq[String])

/** Thresholds and weights of the analysis (see HeadTailAnalysisJobConfig for their meaning). */
case class HeadTailParams(userHead: Double = -1.0, userTail: Double = -1.0, topQ: Seq[Double] = Seq(100.0, 0.01),
                          trafficPerc: Seq[Double] = Seq(0.25, 0.5, 0.75), lastTraffic: Seq[Double] = Seq(0.01),
                          trafficCount: Seq[Double] = Seq(5.0), lenScale: Int = 6, overlapThreshold: Int = 4,
                          overlapNumBoost: Double = 10.0, headQueryCntBoost: Double = 1.0, tailRewrite: Boolean = true)

/** The tables of one analysis, each row a document to write. */
case class HeadTailTables(orderedQueries: Seq[QueryStat], orderedTokens: Seq[(String, Double, Int, Int, Int)],
                          overallDistribution: Seq[(String, Double, Int, Double)], summaryStat: Seq[(String, Double)],
                          tailReasons: Seq[(String, String, Double)], tailRewrite: Seq[(String, String, Double, Double, Double)],
                          tokenStats: Seq[(String, Int, Int, Double)])

class HeadTailAnalysis

/**
 * Head/tail query analysis. Queries are ranked by their main-event count (e.g. clicks); the top ones are the head,
 * the rare ones the tail and the rest the torso. The job writes the ranked queries and tokens, the event
 * distribution and summary statistics, the likely reason each tail query is rare and, for tail queries that
 * resemble a head query (a misspelling, or the head query plus extra words), a rewrite to that head query.
 */
object HeadTailAnalysis {
  private val LOG: Logger = LoggerFactory.getLogger(classOf[HeadTailAnalysis])

  val HEAD = "head"
  val TORSO = "torso"
  val TAIL = "tail"

  /** Main and filter event counts per query (lower-cased, trimmed), kept by the minimum counts and length. */
  def queryCounts(signals: DataFrame, queryField: String, typeField: String, countField: String, mainType: String,
                  filterType: Option[String], minMain: Int, minFilter: Int, minLength: Int): DataFrame = {
    val cnt = col(countField).cast("double")
    val counted = signals.select(lower(trim(col(queryField).cast("string"))).as("query"), col(typeField).cast("string").as("t"),
        (if (signals.columns.contains(countField)) cnt else lit(1.0)).as("cnt"))
      .where(col("query").isNotNull && length(col("query")) >= minLength)
      .groupBy("query")
      .agg(sum(when(col("t") === mainType, col("cnt")).otherwise(0.0)).as("count"),
        sum(filterType.map(f => when(col("t") === f, col("cnt")).otherwise(0.0)).getOrElse(lit(0.0))).as("searches"))
      .where(col("count") >= minMain && col("count") > 0)
    filterType.map(_ => counted.where(col("searches") >= minFilter)).getOrElse(counted)
  }

  /** How many of n queries (counts in descending order) form the head and the tail. */
  def headTailSizes(counts: Seq[Double], userHead: Double, userTail: Double): (Int, Int) = {
    val n = counts.size
    def toShare(share: Double) = queriesToShare(counts, share)
    def size(value: Double, auto: => Int) =
      if (value < 0) auto else if (value < 1.0) math.ceil(value * n).toInt else if (value == 1.0) n else math.min(value.toInt, n)
    // automatically: the head brings half of the events, the tail is what comes after 90% of them
    val head = size(userHead, toShare(0.5))
    val tail = math.min(size(userTail, n - toShare(0.9)), n - head)
    (head, tail)
  }

  /** How many of the top queries (counts in descending order) bring a share of all events. */
  def queriesToShare(counts: Seq[Double], share: Double): Int = {
    val total = counts.sum
    if (counts.isEmpty) 0 else counts.scanLeft(0.0)(_ + _).tail.indexWhere(_ >= share * total - 1e-9) + 1
  }

  def analyze(counts: Seq[(String, Double, Double)], tokenize: String => Seq[String], p: HeadTailParams): HeadTailTables = {
    val sorted = counts.sortBy { case (q, c, _) => (-c, q) }
    val n = sorted.size
    val (headN, tailN) = headTailSizes(sorted.map(_._2), p.userHead, p.userTail)
    val queries = sorted.zipWithIndex.map { case ((q, c, s), i) =>
      QueryStat(q, c, s, i + 1, if (i < headN) HEAD else if (i >= n - tailN) TAIL else TORSO, tokenize(q))
    }
    val total = queries.map(_.count).sum
    val asc = queries.map(_.count).reverse
    def bySize(x: Double) = if (x >= 1.0) math.min(x.toInt, n) else math.ceil(x * n).toInt

    val distribution =
      p.topQ.map { x => val k = bySize(x); ("topQ", x, k, queries.take(k).map(_.count).sum) } ++
      p.trafficPerc.map { share => ("trafficPerc", share, queriesToShare(queries.map(_.count), share), share * total) } ++
      p.lastTraffic.map { share => val k = asc.scanLeft(0.0)(_ + _).tail.takeWhile(_ <= share * total).size; ("lastTraffic", share, k, asc.take(k).sum) } ++
      p.trafficCount.map { v => val below = queries.filter(_.count < v); ("trafficCount", v, below.size, below.map(_.count).sum) }

    def part(pos: String) = queries.filter(_.position == pos)
    val summary = Seq("queries" -> n.toDouble, "events" -> total) ++ Seq(HEAD, TORSO, TAIL).flatMap { pos =>
      Seq(s"${pos}_queries" -> part(pos).size.toDouble, s"${pos}_events" -> part(pos).map(_.count).sum)
    }

    val tokenRows = queries.flatMap(q => q.tokens.distinct.map(t => (t, q))).groupBy(_._1).toSeq.map { case (t, qs) =>
      (t, qs.map(_._2.count).sum, qs.size, qs.count(_._2.position == HEAD), qs.count(_._2.position == TAIL))
    }.sortBy(r => (-r._2, r._1))
    val tokenStats = Seq(HEAD, TORSO, TAIL).map { pos =>
      val qs = part(pos)
      (pos, qs.size, qs.flatMap(_.tokens).distinct.size, if (qs.isEmpty) 0.0 else qs.map(_.tokens.size).sum.toDouble / qs.size)
    }

    val head = part(HEAD)
    val headTokens = head.flatMap(_.tokens).toSet
    val maxHeadLength = if (head.isEmpty) 0 else head.map(_.tokens.size).max
    val levenshtein = LevenshteinDistance.getDefaultInstance
    def misspelling(tail: QueryStat, h: QueryStat) = {
      val d = levenshtein.apply(tail.query, h.query).intValue
      d > 0 && d <= tail.query.length / math.max(1, p.lenScale)
    }
    val tails = part(TAIL)
    val reasons = tails.map { t =>
      val reason =
        if (head.exists(misspelling(t, _))) "spelling"
        else if (t.tokens.exists(tok => !headTokens.contains(tok))) "rare_token"
        else if (t.tokens.size > maxHeadLength) "long_query"
        else "other"
      (t.query, reason, t.count)
    }
    val rewrites = if (!p.tailRewrite) Seq.empty else tails.flatMap { t =>
      head.flatMap { h =>
        val overlap = t.tokens.toSet.intersect(h.tokens.toSet).size
        val subQuery = h.tokens.nonEmpty && h.tokens.forall(t.tokens.contains)
        if (misspelling(t, h) || subQuery || overlap >= p.overlapThreshold)
          Some((t.query, h.query, p.overlapNumBoost * overlap + p.headQueryCntBoost * math.log(h.count), t.count, h.count))
        else None
      }.sortBy(r => (-r._3, r._2)).headOption
    }
    HeadTailTables(queries, tokenRows, distribution, summary, reasons, rewrites, tokenStats)
  }

  /**
   * Reads the signals, analyses them and writes each table to the output collection (the field doc_type_s names
   * the table) and the tail rewrites, as "tail" query rewrites, to the tail rewrite collection.
   */
  def run(spark: SparkSession, config: HeadTailAnalysisJobConfig, jobRunId: String): HeadTailAnalysisOutput = {
    import spark.implicits._
    require(config.getTrainingCollection != null && config.getTrainingCollection.nonEmpty, "HeadTailAnalysis:inputCollection cannot be empty.")
    val analyzer = new LuceneTextAnalyzer(config.getAnalyzerConfigQuery)
    require(analyzer.isValid, "Bad lucene analysis config: " + analyzer.invalidMessages)
    def opt[T](v: T, default: T) = Option(v).getOrElse(default)
    def doubles(l: java.util.List[java.lang.Double], default: Seq[Double]) = Option(l).map(_.asScala.map(_.doubleValue)).getOrElse(default)
    val d = HeadTailParams()
    val params = HeadTailParams(opt(config.getUserHead, d.userHead: java.lang.Double), opt(config.getUserTail, d.userTail: java.lang.Double),
      doubles(config.getTopQ, d.topQ), doubles(config.getTrafficPerc, d.trafficPerc), doubles(config.getLastTraffic, d.lastTraffic),
      doubles(config.getTrafficCount, d.trafficCount), opt(config.getLenScale, d.lenScale: Integer), opt(config.getOverlapThreshold, d.overlapThreshold: Integer),
      opt(config.getOverlapNumBoost, d.overlapNumBoost: java.lang.Double), opt(config.getHeadQueryCntBoost, d.headQueryCntBoost: java.lang.Double),
      opt(config.getTailRewrite, java.lang.Boolean.TRUE))

    val signals = DatasetLoader.SolrIOJobConfigLoader(spark.read).solr(config)
    if (signals.schema.fieldNames.isEmpty || signals.head(1).isEmpty) {
      LOG.info(s"HeadTailAnalysis:No data to read from collection ${config.getTrainingCollection}")
      return HeadTailAnalysisOutput(0, 0, 0, 0, 0, 0, 0)
    }
    val filterType = Option(config.getSecondType).filter(_.trim.nonEmpty)
    val counts = queryCounts(signals, opt(config.getFieldToVectorize, HeadTailAnalysisJobConfig.DEFAULT_FIELD_TO_VECTORIZE),
      opt(config.getSignalTypeField, HeadTailAnalysisJobConfig.DEFAULT_SIGNAL_TYPE_FIELD), opt(config.getCountField, "count_i"),
      opt(config.getMainType, "click"), filterType, opt(config.getMinCount1, 1: Integer), opt(config.getMinCount2, 20: Integer),
      opt(config.getQueryLenThreshold, 2: Integer))
      .as[(String, Double, Double)].collect().toSeq
    val tables = analyze(counts, q => analyzer.analyze("query", q), params)

    val time = DateTimeFormatter.ISO_INSTANT.format(new Timestamp(System.currentTimeMillis).toInstant)
    val outputCollection = QueryRewriteJobsHelper.getOutputCollection(config.getOutputCollection, config.getTrainingCollection)
    def write(df: DataFrame, docType: String): Long = {
      if (df.head(1).nonEmpty) {
        DatasetLoader.SolrIOJobConfigWriter(df.withColumn("id", uuidUDF()).withColumn("doc_type_s", lit(docType))
          .withColumn("aggr_job_id_s", lit(jobRunId)).withColumn("aggr_id_s", lit(config.getId))
          .withColumn("aggr_type_s", lit(HeadTailAnalysisJobConfig.TYPE)).withColumn("timestamp_tdt", lit(time)).write)
          .solr(config, Some(outputCollection))
      }
      df.count()
    }
    val orderedQueries = write(tables.orderedQueries.map(q => (q.query, q.count, q.searches, q.rank, q.position, q.tokens.size))
      .toDF("query_s", "count_d", "searches_d", "rank_i", "position_s", "num_tokens_i"), "ordered_queries")
    val orderedTokens = write(tables.orderedTokens.toDF("token_s", "count_d", "queries_i", "head_queries_i", "tail_queries_i"), "ordered_tokens")
    val distribution = write(tables.overallDistribution.toDF("stat_s", "param_d", "queries_i", "count_d"), "overall_distribution")
    val summary = write(tables.summaryStat.toDF("stat_s", "value_d"), "summary_stat")
    val reasons = write(tables.tailReasons.toDF("query_s", "reason_s", "count_d"), "tail_reasons")
    val tokenStats = write(tables.tokenStats.toDF("position_s", "queries_i", "distinct_tokens_i", "avg_num_tokens_d"), "token_stats")
    SolrSupport.getCachedCloudClient(FusionUtil.getZkHost(outputCollection)).commit(outputCollection)

    val rewriteCollection = Option(config.getTailRewriteCollection).filter(_.nonEmpty)
      .getOrElse(QueryRewriteJobsHelper.getOutputCollection(null, config.getTrainingCollection))
    val review = if (Boolean.unbox(opt(config.getEnableAutoPublish, java.lang.Boolean.FALSE))) "auto" else "pending"
    val rewrites = tables.tailRewrite.map { case (tail, head, score, tailCount, headCount) => (tail, Seq(head), score, tailCount.toInt) }
      .toDF("surface_form", "output", "confidence", "count")
    if (rewrites.head(1).nonEmpty) {
      DatasetLoader.SolrIOJobConfigWriter(rewrites.withColumn("id", uuidUDF()).withColumn("type", lit("tail"))
        .withColumn("doc_type", lit("query_rewrite")).withColumn("aggr_job_id_s", lit(jobRunId)).withColumn("source", lit(config.getId))
        .withColumn("sourceType", lit(HeadTailAnalysisJobConfig.TYPE)).withColumn("createdOn", lit(time))
        .withColumn("review", lit(review)).withColumn("deployed", lit(false)).write)
        .solr(config, Some(rewriteCollection), Some(rewriteCollection), commit = true)
      if (rewriteCollection.endsWith("_query_rewrite_staging"))
        QueryRewriteJobsHelper.publishAutoReviewedQueryRewrites(FusionUtil.getApiZKConnection, "tail", rewriteCollection)
    }
    val output = HeadTailAnalysisOutput(orderedQueries, orderedTokens, distribution, summary, reasons, tables.tailRewrite.size, tokenStats)
    LOG.info(s"HeadTailAnalysis:Wrote $output to $outputCollection and $rewriteCollection")
    output
  }

  /**
   * Downloads the blob (e.g. an OpenNLP model or a stop words list) to a new temporary directory,
   * under the last segment of its name, and returns the file's absolute path, ready for
   * SparkContext.addFile and SparkFiles.get(fileName).
   */
  def deployBlobResourceToTmpDir(blobName: String, blobClientResource: BlobClientResource): String = {
    val response = blobClientResource.getBlob(blobName)
    if (response.getStatus / 100 != 2)
      throw new IllegalStateException(s"Failed to get blob $blobName: HTTP ${response.getStatus}")
    val in = response.getEntity.asInstanceOf[InputStream]
    try {
      val dir = Files.createTempDirectory("blob-").toFile
      dir.deleteOnExit()
      val file = new File(dir, blobName.substring(blobName.lastIndexOf('/') + 1))
      Files.copy(in, file.toPath, StandardCopyOption.REPLACE_EXISTING)
      file.deleteOnExit()
      file.getAbsolutePath
    } finally {
      in.close()
    }
  }
}
