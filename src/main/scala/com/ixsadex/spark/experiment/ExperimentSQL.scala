/*
 * Computes per-variant A/B experiment statistics from signal data in Solr and writes them back to
 * Solr. runLoadSave drives the flow: it runs the configured metric SQL and a per-variant response
 * count over the time from experiment start to execution, joins them on variant_id, turns each row
 * into VariantStats, and orders them by the experiment's variant list so the first is the control.
 * Historical stats come from cached docs in the output collection, or are recomputed from the 30
 * days before the start; they form the control's prior in the Bayesian step. Frequentist and
 * Bayesian inferences are merged into VariantResults with an overall confidence, and one Solr doc
 * per variant is written.
 */
package com.ixsadex.spark.experiment

import java.util.Date

import com.ixsadex.apollo.common.SignalConstants
import com.ixsadex.apollo.common.models.experiment.{Experiment, ExperimentMetric, ExperimentVariant}
import com.ixsadex.apollo.common.util.DateUtils
import com.ixsadex.spark.catalog.SQLSupport
import com.ixsadex.spark.sql.{SQLExecutor, SQLParams}
import com.ixsadex.spark.util.{ConfigurationConstants, DatasetLoader, SolrSupport}
import com.ixsadex.spark.job.config.ExperimentSQLJobConfig
import com.ixsadex.spark.ml.recommenders.SolrCollection
import org.apache.commons.math3.stat.descriptive.StatisticalSummaryValues
import org.apache.commons.math3.stat.inference.TTest
import org.apache.solr.client.solrj.response.UpdateResponse
import org.apache.solr.common.SolrInputDocument
import org.apache.spark.SparkContext
import org.apache.spark.api.java.JavaSparkContext
import org.apache.spark.sql.functions.lit
import org.apache.spark.sql.{Row, SparkSession}
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}
import breeze.numerics.{lbeta, lgamma, log}
import breeze.stats.distributions.StudentsT
import breeze.stats.MeanAndVariance
import com.ixsadex.spark.sql.SQLExecutor.{DatasetAndNotes, PreparedDataset}

import scala.collection.{JavaConversions, mutable}
import scala.collection.JavaConversions._
import scala.collection.JavaConverters._

/**
 * Per-variant output; count carries the SQL count column (successes) and queries the response
 * count (attempts), matching VariantStats.successes and VariantStats.attempts.
 */
case class VariantResult(id: String, count: Long, queries: Long, value: Double, meanAndVariance: MeanAndVariance, frequentistInferences: Option[FrequentistInferences], bayesianInferences: Option[BayesianInferences])

/**
 * Results in control-first order, plus the overall confidence from calculateConfidence.
 */
case class ExperimentSQLOutput(results: mutable.ArrayBuffer[VariantResult], confidence: Double)

/**
 * attempts is the variant's response count and successes its metric count; meanAndVariance.count
 * equals attempts, as built in toVariantStats.
 */
case class VariantStats(id: String, meanAndVariance: MeanAndVariance, attempts: Long, successes: Long, value: Double)

/**
 * sampleSize is the per-variant size from getSampleSize, and confidence comes from
 * calculateVariantConfidence.
 */
case class FrequentistInferences(variantId: String, pValue: Double, sampleSize: Long, currentMDE: Double, confidence: Double)

/**
 * probabilityOfBeatingControl is None for the control itself; probabilityOfBeatingEach is keyed by
 * the other variants' ids.
 */
case class BayesianInferences(probabilityOfBeatingControl: Option[Double], probabilityOfBeatingAll: Double, probabilityOfBeatingEach: Map[String, Double])

/**
 * Its only use here is as the class that names the logger.
 */
class ExperimentSQL

object ExperimentSQL {

  private val LOG: Logger = LoggerFactory.getLogger(classOf[ExperimentSQL])

  /**
   * aggr_type_s value that marks cached historical baseline docs, both when writing them and when
   * filtering them on reload.
   */
  private val HISTORICAL_DATA_TYPE= "experiment_sql_historical"
  /**
   * Ceiling on the estimated confidence while the data is below the required sample size; the
   * estimate scales linearly up to it.
   */
  private val MAX_CONFIDENCE_WITHOUT_SAMPLE_SIZE = 0.80d

  /**
   * Keeps the experiment's variant order, matching each variant by its compound id; the first
   * match wins, and stats with no configured variant (or variants with no stats) are dropped, so
   * the head is the control.
   */
  def sortVariants(variantStats: Array[VariantStats], variants: java.util.List[ExperimentVariant],
      experimentId: String): Seq[VariantStats] = {
    JavaConversions.asScalaBuffer(variants).flatMap{ v =>
      variantStats.find(vs => vs.id.equals(v.getCompoundVariantID(experimentId)))
    }
  }

  /**
   * Absent columns and null values are both left out, because getIfDefined yields None for either.
   */
  def getValuesMap(row: Row, fieldNames: Seq[String]): Map[String, Any] = {
    fieldNames.flatMap(f => getIfDefined[Any](row, f).flatMap(a => Some(f -> a))).toMap
  }

  /**
   * Required total = max over variants of sampleSize divided by that variant's share of all
   * counts. Example: counts 100 and 300, with sampleSize 600 for the second; share 0.75 gives 800
   * required; total 400 < 800, so the result is 0.8 * 400/800 = 0.4.
   */
  def calculateConfidence(results: mutable.ArrayBuffer[VariantResult]): Double = {
    val totalCount = results.map(_.count).sum.toDouble
    val requiredSamplesForAllVariants = results.flatMap { r =>
      val variantPercent = r.count/totalCount.toDouble
      r.frequentistInferences.flatMap { f =>
        Some(f.sampleSize/variantPercent)
      }
    }
    // With no frequentist inferences the requirement is 0, so any total passes and the p-value
    // branch runs; with no p-values it then yields 0.0.
    val requiredSamples =
      if (requiredSamplesForAllVariants.nonEmpty) {
        requiredSamplesForAllVariants.max
      } else {
        LOG.warn("Couldn't calculate required sample size, so can't accurately calculate whether we have enough data for accurate p-values")
        0
      }
    if (totalCount >= requiredSamples) {
      // we can actually calculate the true confidence, so do it
      val pvalues = results.flatMap (_.frequentistInferences).flatMap(y => Some(y.pValue))
      if (pvalues.isEmpty) {
        0.0d
      } else {
        1.0d - pvalues.min // because we're at 95% confidence by the p-value already, 1 - p = confidence
      }
    } else {
      // we don't have enough to calculate the confidence, so let's make a guess that scales down.
      val pct = totalCount/requiredSamples
      MAX_CONFIDENCE_WITHOUT_SAMPLE_SIZE * pct
    }
  }

  /**
   * A sample size of 0 (for example when Math.round received NaN variances) or no attempts gives
   * 0. Example: 50 attempts against 200 required yields 0.8 * 0.25 = 0.2; with 200 or more it is 1
   * - p.
   */
  def calculateVariantConfidence(variant: VariantStats, sampleSize: Double, p: Double): Double = {
    if (variant.attempts > 0 && !(sampleSize <= 0)) {
      if (variant.attempts >= sampleSize) {
        1.0d - p
      } else {
        // we can't accurately calculate the p, so just estimate and scale it down
        val pct = variant.attempts/sampleSize
        LOG.info(s"Scaling down confidence for variant ${variant.id} from $pct by ${MAX_CONFIDENCE_WITHOUT_SAMPLE_SIZE}. " +
          s"Total count = ${variant.attempts}, required samples = ${sampleSize}")
        MAX_CONFIDENCE_WITHOUT_SAMPLE_SIZE * pct
      }

    } else {
      0.0d
    }
  }

  /**
   * Exact, case-sensitive name match; returns the first metric found, or None.
   */
  def findMetric(experiment: Experiment, metricName: String): Option[ExperimentMetric] = {
    JavaConversions.asScalaBuffer(experiment.getMetrics).find{f =>
      f.getName.equals(metricName)
    }
  }

  /**
   * Variant stats come from an inner join of the metric SQL with the response counts on
   * variant_id, so a variant missing from either side is dropped. The counts dataset is read with
   * get, and it throws if that dataset is absent while the metric results are present.
   */
  def runLoadSave(sparkContext: SparkContext, jobId: String, jobConfig: ExperimentSQLJobConfig,
                  inputCollection: SolrCollection, solrCollections: java.util.Map[String, SolrCollection],
                  outputCollection: SolrCollection, executionTime: Date): ExperimentSQLOutput = {
    val solrStartDate = DateUtils.solrFormat(jobConfig.getExperiment.getStartedDate)
    val solrExecutionTime = DateUtils.solrFormat(executionTime)
    // Restricts the prepared data to the span from the experiment's start to the execution time,
    // in Solr range syntax.
    val sqlParams = SQLParams.builder().setInputCollection(inputCollection).addCollections(solrCollections)
      .setTimeRange("[" + solrStartDate + " TO " + solrExecutionTime + "]").build()

    val sqlExecutor = new SQLExecutor()
    val preparedDataset = sqlExecutor.prepare(JavaSparkContext.fromSparkContext(sparkContext), sqlParams)

    val tableName = SignalConstants.collectionToTableName(inputCollection.collectionName)

    // variant_queries is special -- it pulls in the raw queries from solr, that we later convert to a table and join it
    val sql = SQLExecutor.convertCollectionNamesToTableNamesInSql(prepareSQL(tableName, jobConfig.getExperimentId, jobConfig.getSql()), solrCollections)
    LOG.info("SQL is: \n" + sql)

    // Counts response signals per variant for this experiment; the result becomes the query_count
    // column that toVariantStats reads as attempts.
    val queryCountSQL = prepareSQL(tableName, jobConfig.getExperimentId,
      "select count(id) as query_count, experiment_variant as variant_id " +
        " FROM " + tableName + " WHERE type = 'response' AND experiment_variant IS NOT NULL AND experiment_id = '" + jobConfig.getExperimentId + "'" +
        " GROUP BY variant_id")

    // variant_queries is registered as an alias only when the metric SQL refers to it.
    val tableAliasMap =
      if (SQLSupport.tablesInSQL(sql).contains("variant_queries")) {
        val variantQueriesSql = variantQuery(Some(jobConfig.getExperimentId), tableName)
        mutable.Map("variant_queries" -> variantQueriesSql)
      } else mutable.Map[String, String]()

    LOG.info("table alias map: \n" + tableAliasMap)

    // experiment_id -> variant -> counts|query_count
    val results = executeSQL(sqlExecutor, sql, preparedDataset, tableName, tableAliasMap, jobConfig.getExperimentId, executionTime)
    LOG.info(s"Results: $results. DF present == ${results.getDf.isPresent}")
    val counts = executeSQL(sqlExecutor, queryCountSQL, preparedDataset, tableName, tableAliasMap, jobConfig.getExperimentId, executionTime)
    LOG.info(s"Query count results: $counts. DF present == ${counts.getDf.isPresent}")
    if (results.getDf.isPresent) {
      LOG.debug("Count: " + results.getDf.get.count())

      val resultList = results.getDf.get.join(counts.getDf.get, "variant_id").collect()
      LOG.debug("Result list: \n" + resultList.mkString("\n"))

      // Loaded before sorting; it is None on any failure, and bayesianStatSig then falls back to
      // fixed prior counts.
      val historicalData: Option[VariantStats] = loadHistoricalData(sparkContext, jobConfig, jobId, inputCollection, tableAliasMap, tableName, solrCollections, outputCollection, executionTime, solrStartDate)

      // first result is the 'A' variant
      val variantStats = sortVariants(resultList.map(toVariantStats), jobConfig.getExperiment.getVariants, jobConfig.getExperimentId)
      LOG.debug("Historical results: " + historicalData)
      val statSig = frequentistStatSig(variantStats, historicalData)

      val metric: Option[ExperimentMetric] = findMetric(jobConfig.getExperiment, jobConfig.getMetricName)

      val probabilities = bayesianStatSig(variantStats, historicalData, metric)
      LOG.debug("*********************************")
      LOG.debug("Results: ")
      LOG.debug("*********************************")
      LOG.debug("Inferences: \n" + statSig.mkString("\n"))
      LOG.debug("Probabilities of beating: \n" + probabilities.mkString("\n"))
      LOG.debug("ResultList: \n - " + resultList.mkString("\n - "))
      LOG.debug("*********************************")

      // Pairs each sorted variant with its inferences by id; the control has no frequentist entry,
      // so its sig is None.
      val rl: mutable.ArrayBuffer[VariantResult] = variantStats
        .map(r => {
          val variantId = r.id
          val sig = statSig.get(variantId)
          val prob = probabilities.get(variantId)
          VariantResult(r.id, r.successes, r.attempts, r.value, r.meanAndVariance, sig, prob)
        }).to[collection.mutable.ArrayBuffer]

      val confidence = calculateConfidence(rl)

      LOG.debug("Result list: " + rl.mkString("\n - "))
      // Only non-empty results are written, each doc carrying the same overall confidence.
      if (rl.nonEmpty) {
        val resultsToSave = rl
        writeSolrDocs(jobId, jobConfig, outputCollection, solrExecutionTime, "experiment_sql", resultsToSave, Some(confidence))
      }
      ExperimentSQLOutput(rl, confidence)
    } else {
      LOG.error("No results for experiment {} metric {} defined by '{}' ", jobConfig.getExperimentId, jobConfig.getMetricName, sql)
      ExperimentSQLOutput(mutable.ArrayBuffer[VariantResult](), 0.0d)
    }
  }

  /**
   * With an experiment id, rows are restricted to that experiment's variants and labelled by
   * experiment_variant; without one, every response row of the table is labelled 'historical'.
   * Whitespace is collapsed so the SQL sits on one line.
   */
  private def variantQuery(experimentId: Option[String], tableName: String) = {
    val variantField = if (experimentId.isDefined) "experiment_variant" else "'historical'"
    val experimentFilter = if (experimentId.isDefined) s"AND experiment_variant IS NOT NULL AND experiment_id = '${experimentId.get}'" else ""
    val variantSqlTemplate =
      s"""
        | SELECT id,
        |        $variantField as variant_id,
        |        coalesce(doc_ids_s,'') as query_doc_ids,
        |        timestamp_tdt as query_timestamp,
        |        user_id as query_user_id,
        |        coalesce(rows,0) as query_rows,
        |        coalesce(hits,0) as query_hits,
        |        coalesce(res_offset,0) as query_offset,
        |        coalesce(totaltime,0) as query_time
        |   FROM $tableName
        |  WHERE type = 'response' $experimentFilter
      """.stripMargin.replaceAll("\\s+", " ").trim
    variantSqlTemplate
  }

  /**
   * Tries cached docs first (at most 10 rows, first one used); if there are none, recomputes over
   * the pre-experiment window, caches the result and returns the first row. Any exception,
   * including a missing count column, yields None.
   */
  private def loadHistoricalData(sparkContext: SparkContext, jobConfig: ExperimentSQLJobConfig, jobId: String, inputCollection: SolrCollection, tableAliasMap: mutable.Map[String, String], tableName: String, solrCollections: java.util.Map[String, SolrCollection], outputCollection: SolrCollection, executionTime: Date, solrStartDate: String) = {
      try {
        // The shared alias map is cloned so the historical variant_queries definition does not
        // leak into runLoadSave's map.
        val ourAliasMap = tableAliasMap.clone
        ourAliasMap.put("variant_queries", variantQuery(Option.empty, tableName))
        val sparkSession = SparkSession.builder().config(sparkContext.getConf).getOrCreate()

        // load from solr
        val readOpts = Map(
          ConfigurationConstants.SOLR_ZK_HOST_PARAM -> outputCollection.zkConnect,
          ConfigurationConstants.SOLR_COLLECTION_PARAM -> outputCollection.collectionName,
          ConfigurationConstants.SOLR_FILTERS_PARAM -> s"aggr_type_s:${HISTORICAL_DATA_TYPE},experiment_id_s:${jobConfig.getExperimentId},metric_name_s:${jobConfig.getMetricName}",
          ConfigurationConstants.MAX_ROWS -> "10"
        )

        import DatasetLoader.SolrIOJobConfigLoader
        val df = sparkSession.read.loadData(readOpts)
        val results: Array[Row] = try {
          // Cached docs store variant_id_s, so the column toVariantStats needs is added as the
          // constant 'historical'.
          df.withColumn("variant_id", lit("historical")).collect()
        } catch {
          case e:IllegalStateException => {
            LOG.debug("Got an IllegalStateException, which normally means the collection is empty. Attempting to recalculate.")
            Array()
          }
        }

        if (results.nonEmpty) {
          LOG.info("Historical results are: " + results.mkString("\n - "))
          // Cached docs hold value_d, count_i and queries_i but no variance, so toVariantStats
          // re-estimates the variance from value and queries.
          results.map(toVariantStats).headOption
        } else {
          LOG.info("Loaded historical results: " + results.map(toVariantStats).mkString("\n"))

          val solrExecutionTime = DateUtils.solrFormat(executionTime)
          // The window runs from 30 days before execution up to the experiment start date.
          val oneMonthAgo = DateUtils.solrFormat(new DateTime(executionTime).minusDays(30).toDate)
          // tricky bit with historical queries is we want to go back as far as the experiment start time, but priors should (?) decay over time...
          val sqlParams = SQLParams.builder().setInputCollection(inputCollection).addCollections(solrCollections)
            .setTimeRange("[" + oneMonthAgo + " TO " + solrStartDate + "]").build()

          val sqlExecutor = new SQLExecutor()
          val preparedDataset: PreparedDataset = sqlExecutor.prepare(JavaSparkContext.fromSparkContext(sparkContext), sqlParams)

          val tableName = SignalConstants.collectionToTableName(inputCollection.collectionName)

          // experiment_id -> variant -> counts|query_count
          val sql = SQLExecutor.convertCollectionNamesToTableNamesInSql(prepareSQL(tableName, jobConfig.getExperimentId, jobConfig.getSql()), solrCollections)

          // Counts every response in the window, with no experiment filter, under the single
          // variant id 'historical' so it joins with the metric rows.
          val queryCountSQL = prepareSQL(tableName, jobConfig.getExperimentId,
            s"select count(id) as query_count, 'historical' as variant_id " +
              " FROM " + tableName + " WHERE type = 'response'")
          val countSQL = prepareSQL(tableName, jobConfig.getExperimentId, queryCountSQL)
          val historicalData = executeSQL(sqlExecutor, sql, preparedDataset, tableName, ourAliasMap, jobConfig.getExperimentId, executionTime)
          val historicalCount = executeSQL(sqlExecutor, countSQL, preparedDataset, tableName, ourAliasMap, jobConfig.getExperimentId, executionTime)
          if (historicalData.getDf.isPresent) {
            val rows = historicalData.getDf.get.join(historicalCount.getDf.get, "variant_id").collect().map { row =>
              val stats = toVariantStats(row)
              VariantResult(stats.id, stats.successes, stats.attempts, stats.value, stats.meanAndVariance, Option.empty, Option.empty)
            }

            if (rows.nonEmpty) {
              // we've just calculated the historical results, so write them
              writeSolrDocs(jobId, jobConfig, outputCollection, solrExecutionTime, HISTORICAL_DATA_TYPE, rows, None)
            }

            LOG.info("Calculated historical results: " + rows.mkString("\n"))
            // Maps the fields back to VariantStats: queries to attempts and count to successes.
            rows.map(r => VariantStats(r.id, r.meanAndVariance, r.queries, r.count, r.value)).headOption
          } else {
            Option.empty
          }
        }
      } catch {
        case e: Exception => {
          LOG.warn("Could not load historical data for experiment " + jobConfig.getExperimentId + " metric " + jobConfig.getMetricName + ": ", e)
          Option.empty
        }
      }
  }

  /**
   * Option wraps the value, so a null cell also gives None; a missing column gives None instead of
   * throwing.
   */
  def getIfDefined[T](row: Row, fieldName: String): Option[T] = {
    if (row.schema.fieldNames.contains(fieldName)) {
      Option(row.getAs[T](fieldName))
    } else {
      Option.empty
    }
  }

  // required sample size per variant to detect the difference between baseline and variant
  def getSampleSize(baseline: MeanAndVariance, variant: MeanAndVariance): Long = {
    val ta = 1.959 // 95% confidence
    val tb = 0.842 // 80% power
    val sd1 = Math.sqrt(2d * baseline.variance)
    val delta = Math.max(Math.abs(baseline.mean - variant.mean), 0.01d)
    val sd2 = Math.sqrt(2d * variant.variance)

    val ss = Math.pow(ta * sd1 + tb * sd2, 2d) / Math.pow(delta, 2d)
    Math.round(ss)
  }

  /**
   * Example: means 0.5 and 0.4 give performance 0.25; with baseline stdDev 0.5, 16 * (0.5/0.125)^2
   * = 256. The denominator is floored at 0.001.
   */
  def getSampleSizeB(baseline: MeanAndVariance, variant: MeanAndVariance): Long = {
    val performance = Math.max(baseline.mean, variant.mean)/Math.min(variant.mean, baseline.mean) - 1
    Math.round(16 * math.pow(baseline.stdDev/Math.max(0.001, baseline.mean * performance), 2))
  }

  /**
   * Example: stdDev 0.5 with 200 observations gives 2.801 * 0.5 * sqrt(0.01) ≈ 0.140.
   */
  def getMinimumDetectableEffect(variant: MeanAndVariance): Double = {
    val ta = 1.959 // 95% confidence
    val tb = 0.842 // 80% power
    (ta + tb) * variant.stdDev * Math.sqrt(2d/variant.count)
  }

  /**
   * Fewer than two variants gives an empty map. Every later variant is compared with the head
   * variant's summary; the head gets no entry. Any exception, such as a t-test on fewer than two
   * observations, gives an empty map.
   */
  def frequentistStatSig(variantStats: Seq[VariantStats], historicalData: Option[VariantStats]): Map[String, FrequentistInferences] = {
    if (variantStats.lengthCompare(1) <= 0) {
      Map()
    } else {
      try {
        val baseline = historicalData.getOrElse(variantStats.head).meanAndVariance
        val firstMaV = variantStats.head.meanAndVariance
        // Only mean, variance and count are read by the t-test; max, min and sum are filled with
        // zero.
        val stat0 = new StatisticalSummaryValues(firstMaV.mean, firstMaV.variance, firstMaV.count, 0d, 0d, 0d)

        val ps = variantStats.tail.map(variant => {
          val meanAndVariance = variant.meanAndVariance
          val currentMDE = getMinimumDetectableEffect(meanAndVariance)
          val sampleSize = getSampleSize(firstMaV, meanAndVariance)
          val sampleSizeB = getSampleSizeB(firstMaV, meanAndVariance)
          // a 2-sample t-test with unequal variance
          val tter = new TTest()
          val stat1 = new StatisticalSummaryValues(meanAndVariance.mean, meanAndVariance.variance, meanAndVariance.count, 0d, 0d, 0d)
          LOG.debug(variantStats.head.id + " (stat0): " + stat0.toString)
          LOG.debug(variant.id + " (stat1): " + stat1.toString)
          // Commons Math returns the two-sided p-value of Welch's test; it is floored at 0.001.
          val p = Math.max(tter.tTest(stat0, stat1), 0.001d) // anything below 0.001 is very significant
          val confidence = calculateVariantConfidence(variant, sampleSize, p)
          LOG.debug(variant.id + ": T-score for " + meanAndVariance + ": " + tTest(meanAndVariance) + " (or " + tter.t(meanAndVariance.mean, stat1) + ")")
          LOG.debug(variant.id + ": Required sample size is: " + sampleSize + " (alternate algorithm: " + sampleSizeB +  ") based on baseline " + firstMaV + " and variant " + meanAndVariance)
          LOG.debug(variant.id + ": p: " + p)
          (variant.id, FrequentistInferences(variant.id, p, sampleSize, currentMDE, confidence))
        }).toMap
        LOG.info("T-values vs. " + firstMaV + ": " + ps.mkString(", "))
        ps
      } catch {
        case e: Exception => {
          LOG.warn("Could not calculate T-scores for this experiment with variant stats " + variantStats.mkString(", ") + ": ", e)
          Map()
        }
      }
    }
  }

  /**
   * Requires variant_id, count and query_count columns (count_i and queries_i in cached docs).
   * The value comes from "value", else "value_d". A row with neither yields all-zero stats.
   */
  private def toVariantStats(row: Row): VariantStats = {
    LOG.info("Trying to turn into VariantStats: " + row.toString() + ", " + row.mkString("{", ", ", "}"))
    val id = row.getAs[String]("variant_id")
    val maybeVal = getIfDefined[Any](row, "value").orElse(getIfDefined[Any](row, "value_d"))
    if (maybeVal.isEmpty) {
      VariantStats(id, MeanAndVariance(0d, 0d, 0), 0, 0, 0.0d)
    } else {
      val valObj = maybeVal.get

      val value = toDouble(valObj)
      val variance = getIfDefined[Double](row, "variance")

      // number of queries per variant, from the joined query count
      val queries = getIfDefined[Any](row, "query_count").orElse(getIfDefined[Any](row, "queries_i")).get.asInstanceOf[Number].longValue

      val count = getIfDefined[Any](row, "count").orElse(getIfDefined[Any](row, "count_i")).get.asInstanceOf[Number].longValue
      val v = variance.getOrElse(estimateVariance(value, queries))
      val meanAndVariance = MeanAndVariance(value, v, queries)
      LOG.info("mean and variance for " + id + ": " + meanAndVariance)
      VariantStats(id, meanAndVariance, queries, count, value)
    }
  }

  /**
   * Values in [0, 1] are treated as rates, so p(1-p); 0.3 gives 0.21. Values above 1 and below
   * queries are treated as counts: value 30 out of 100 queries gives 30 * 0.3 * 0.7 = 6.3.
   * Anything else is NaN.
   */
  private def estimateVariance(value: Double, queries: Long): Double = {
    if (value >= 0 && value <= 1) {
      value * (1 - value)
    } else {
      // assumes the value is a binomial count out of the queries
      LOG.warn("Cannot estimate variance for value '" + value + "' -- please calculate and return it from your SQL for accurate statistics")
      if (value > 0 && value < queries) {
        val p = value / queries.toDouble
        value * p * (1 - p)
      } else {
        Double.NaN
      }
    }
  }

  /**
   * Other types, such as Integer or BigDecimal, go through their string form; a non-numeric string
   * throws NumberFormatException.
   */
  private def toDouble(valObj: Any): Double = {
    if (valObj.isInstanceOf[Long]) {
        (valObj.asInstanceOf[Long]).toDouble
      } else if (valObj.isInstanceOf[Double]) {
        valObj.asInstanceOf[Double]
      } else {
        valObj.toString.toDouble
      }
  }

  /**
   * Returns (count, queries), where queries falls back to count; a missing count column makes
   * fieldIndex throw.
   */
  private def getSuccessesAndFailures(row: Row) = {
    val queries = getIfDefined[Long](row, "queries")
    val count = row.getLong(row.fieldIndex("count"))
    (count, queries.getOrElse(count))
  }

  /**
   * The finally block logs the elapsed nanoseconds even when the block throws.
   */
  private def time[R](label: String)(block: => R): R = {
    val t0 = System.nanoTime()
    try {
      block
    } finally {
      val t1 = System.nanoTime()
      LOG.info(label + " elapsed time: " + (t1 - t0) + "ns")
    }
  }

  /**
   * Min-max scaling with 0.01 added to the range, so equal values map to 0 and never divide by
   * zero. Example: {a: 2, b: 4} becomes {a: 0, b: ≈0.995}. An empty map throws on max.
   */
  def normalize(map: Map[String, Double]): Map[String, Double] = {
    val max = map.values.max
    val min = map.values.min
    map.mapValues(x => (x-min)/(max-min+0.01d))
  }

  // L1 normalization
  def scale(winners: Map[String, Int]): Map[String, Double] = {
    // Example: {a: 3, b: 1} becomes {a: 0.75, b: 0.25}. A zero sum gives NaN or infinite values.
    val sum = winners.values.sum
    winners.mapValues(_.toDouble / sum)
  }

  /**
   * Each variant's alpha is its successes and its beta its attempts. Fewer than two variants gives
   * an empty map; otherwise each variant gets the probability of beating all others, each other,
   * and the control.
   */
  def bayesianStatSig(variants: Seq[VariantStats], historicalData: Option[VariantStats], metric: Option[ExperimentMetric]): Map[String, BayesianInferences] = {

    // P(A > B) summed over i in [start, αA): exp(i ln βA + αB ln βB - (i + αB) ln(βA + βB) - ln(i + αB) - ln B(1 + i, αB))
    def probabilityOfBeatingCount(alpha: Double, beta: Double, otherAlpha: Double, otherBeta: Double, applyLowerBound: Boolean): Double = {
      // Example: alpha 1500 with the lower bound sums i from 500 to 1499; each term is in log
      // space, and the sum is capped at 1.
      val start = if (applyLowerBound) Math.max(0, alpha.intValue() - 1000) else 0
      Math.min(1d, (start until alpha.intValue()).map { i =>
        math.exp(
          (i * log(beta)) + (otherAlpha * log(otherBeta)) - ((i + otherAlpha) * log((beta + otherBeta))) - log(i + otherAlpha) - lbeta(Array(1.0 + i, otherAlpha))
        )
      }.sum)
    }

    // when trimming, only the last 1000 terms of the sum are computed
    def trimstart(trim: Boolean, alpha: Double) = {
      if (trim) Math.max(0, alpha.intValue() - 1000) else 0
    }

    // note: the beta function is not commutative
    def probabilityOfBeating(alpha: Double, beta: Double, otherAlpha: Double, otherBeta: Double, applyLowerBound: Boolean): Double = {
      val start = trimstart(applyLowerBound, alpha)
      Math.min(1d, (start until alpha.intValue()).map { i =>
        math.exp(
          lbeta(Array(otherAlpha + i, otherBeta + beta)) - log(beta + i) - lbeta(Array(1.0 + i, beta)) - lbeta(Array(otherAlpha, otherBeta))
        )
      }.sum)
    }

    // Success count used as the Beta-style shape parameter.
    def alpha(v: VariantStats): Double = {
      v.successes.toDouble
    }

    // Attempt count used as the second parameter.
    def beta(v: VariantStats): Double = {
      v.attempts.toDouble
    }

    // sums over every combination of counts of the other variants; v0 is the 'base' variant
    def loop(v0: VariantStats, all: Seq[VariantStats], rest: Seq[VariantStats], vals: Seq[Int], trim: Boolean): Double = {
      // Nests one range per remaining variant, so the number of leaves is the product of their
      // ranges (each at most 1000 when trimmed). This is why the cost grows exponentially with the
      // variant count.
      if (rest.nonEmpty) {
        val start = trimstart(trim, alpha(rest.head))
        (start to (alpha(rest.head) - 1).intValue()).map {
          i => loop(v0, all, rest.tail, vals :+ i, trim)
        }.sum
      } else {
        // At a leaf, vals holds one chosen count per other variant, in the same order as all.
        val s = all.zip(vals)

        // to preserve the order from the paper:
        val beta0 = beta(v0)
        val alpha0 = alpha(v0)

        math.exp(alpha0 * log(beta0) + s.map { case (v, i) => i * log(beta(v)) }.sum
          - (vals.sum + alpha0) * log(beta0 + all.map(beta).sum)
          + lgamma(vals.sum + alpha0)
          - vals.map(v => lgamma(1.0 + v)).sum
          - lgamma(alpha0))
      }
    }

    // Takes 1 minus the sum of each other variant's pairwise chance of beating v0, plus the joint
    // term from loop, and floors the result at 0.
    def probabilityOfBeatingAllCount(v0: VariantStats, otherVariants: Seq[VariantStats], applyLowerBound: Boolean): Double = {
      // this is the only part that's exponential
      val total: Double = time("> probability_loop (trim=" + applyLowerBound + ")") {
        loop(v0, otherVariants, otherVariants, Seq(), applyLowerBound)
      }

      val rawProb = 1 - otherVariants.map(v => probabilityOfBeatingCount(alpha(v), beta(v), alpha(v0), beta(v0), applyLowerBound)).sum
      LOG.debug(">> Total: " + total + ", raw prob: " + rawProb)
      Math.max(0, rawProb + total)
    }

    // Same enumeration as loop, always trimmed to the last 1000 values per variant, but with terms
    // in lbeta form.
    def loop_binary(v0: VariantStats, all: Seq[VariantStats], rest: Seq[VariantStats], vals: Seq[Int]): Double = {
      if (rest.nonEmpty) {
        (Math.max(0, alpha(rest.head).intValue() - 1000) to (alpha(rest.head) - 1).intValue()).map {
          i => loop_binary(v0, all, rest.tail, vals :+ i)
        }.sum
      } else {
        val s = all.zip(vals)

        val beta0 = beta(v0)
        val alpha0 = alpha(v0)

        math.exp(lbeta(alpha0 + vals.sum, all.map(beta).sum + beta0)
          - s.map { case (v, i) => log(beta(v) + i) }.sum
          - s.map { case (v, i) => lbeta(1d + i, beta(v)) }.sum
          - lbeta(alpha0, beta0))
      }
    }

    def probabilityOfBeatingAllBinary(v0: VariantStats, otherVariants: Seq[VariantStats], applyLowerBound: Boolean): Double = {
      val total: Double = time("> probability_loop") {
        loop_binary(v0, otherVariants, otherVariants, Seq())
      }
      LOG.info(">> Total: " + total)
      Math.max(0, 1 - otherVariants.map(v => probabilityOfBeating(alpha(v), beta(v), alpha(v0), beta(v0), applyLowerBound)).sum + total)
    }

    def posteriorMean(v: VariantStats): Double = {
      (1 / ((1/v.meanAndVariance.variance) + (v.value/v.meanAndVariance.variance))) *
        ((v.meanAndVariance.mean / v.meanAndVariance.variance) + (v.value * v.successes)/v.meanAndVariance.variance)
    }

    // Returns NaN for a NaN variance; otherwise divides the variance by (1 + attempts).
    def posteriorVariance(v: VariantStats): Double = {
      if (v.meanAndVariance.variance.equals(Double.NaN)) {
        Double.NaN
      } else {
        1 / ((1 / v.meanAndVariance.variance) + (v.attempts / v.meanAndVariance.variance))
      }
    }

    // a probability of zero or one will mess up the arithmetic, so bound it by a minimal value
    def bound(d: Double) = {
      Math.max(0.0001d, d)
    }

    // Without historical data the control's prior uses 10 successes and 10 attempts.
    val historicalSuccesses = if (historicalData.isDefined) historicalData.get.successes else 10
    val historicalAttempts = if (historicalData.isDefined) historicalData.get.attempts else 10
    val historicalFailures = if (historicalData.isDefined) (historicalAttempts - historicalSuccesses) else 10

    val start = System.currentTimeMillis()

    val variantProbabilityMap: Map[String, BayesianInferences] = if (variants.lengthCompare(1) <= 0) {
      Map.empty
    } else {
      // well the first is our control
      val firstVariant = variants.head
      // The prior enters on a log scale: with no history, log(10) ≈ 2.303 is added, so 40
      // successes in 1000 attempts become alpha ≈ 42.30 and beta ≈ 1002.30.
      val firstalpha = math.log(historicalSuccesses) + firstVariant.successes
      val firstbeta = math.log(historicalAttempts) + firstVariant.attempts
      // Each variant is computed independently in a parallel collection; toMap then builds one
      // entry per variant id.
      val probabilities = variants.par.map(row => {
        // calculate the probability of the row being the winner
        val others = variants.filterNot(p => p.id.equals(row.id))
        // The trimmed probability is the one stored; the untrimmed call on the next lines only
        // feeds the log but still runs the full loop.
        val probOfWinning = bound(probabilityOfBeatingAllCount(row, others, applyLowerBound = true))

        LOG.info("probOfWinning: " + probOfWinning)
        LOG.info("full version: " + bound(probabilityOfBeatingAllCount(row, others, applyLowerBound = false)))

        // Untrimmed pairwise values that are only logged; the stored probabilityOfBeatingEach uses
        // trimmed sums instead.
        val otherProbs: Map[String, Double] = others.map(other => {
          (other.id -> bound(probabilityOfBeatingCount(alpha(row), beta(row), alpha(other), beta(other), applyLowerBound = false)))
        }).toMap
        LOG.info("Other probs: \n -->" + otherProbs.mkString("\n --> "))

        val result = (row.id ->
          BayesianInferences(
            // pass the first variant in as the 'prior' and don't bother calculating if I _am_ the first variant
            probabilityOfBeatingControl = if (row.id.equals(firstVariant.id)) {
              None
            } else {
              Some(bound(probabilityOfBeatingCount(alpha(row), beta(row), firstalpha, firstbeta, applyLowerBound = true)))
            },
            probabilityOfBeatingAll = probOfWinning,
            probabilityOfBeatingEach = others.map(other => (other.id -> bound(probabilityOfBeatingCount(alpha(row), beta(row), alpha(other), beta(other), applyLowerBound = true)))).toMap
          ))
        result
      }).toMap
      Map[String, BayesianInferences]() ++ probabilities
    }
    LOG.info("Took " + (System.currentTimeMillis() - start) + " milliseconds to calculate bayesian probabilities")
    variantProbabilityMap
  }

  /**
    * A two sample t-test for unequal variance with unequal sample sizes.
    *
    * @param mv1 mean, variance and number of observations for the first sample
    * @param mv2 mean, variance and number of observations for the second sample
    * @return the unnormalized Student's t density at the t-score
    */
  def tTest(mv1: MeanAndVariance, mv2: MeanAndVariance): Double = {
    // Degrees of freedom use the Welch–Satterthwaite formula, so each sample needs more than one
    // observation for a finite value.
    val MeanAndVariance(mu1, var1, n1) = mv1
    val MeanAndVariance(mu2, var2, n2) = mv2
    // Throws IllegalArgumentException when either variance is not positive.
    require(var1 > 0 && var2 > 0, "Two Sample T Test requires that bothsamples have variance > 0")
    val tScore = (mu1 - mu2) / math.sqrt((var1 / n1) + (var2 / n2))
    // degrees of freedom
    val dof = math.pow((var1 / n1) + (var2 / n2), 2) / ((math.pow(var1, 2) / (math.pow(n1, 2) * (n1 - 1))) + (math.pow(var2, 2) / (math.pow(n2, 2) * (n2 - 1))))
    StudentsT(dof).unnormalizedPdf(tScore)
  }

  /**
   * One-sample t-score of the mean against zero with n-1 degrees of freedom, returned as an
   * unnormalized density; frequentistStatSig only logs it.
   */
  def tTest(mv: MeanAndVariance): Double = {
    val MeanAndVariance(mu1, var1, n1) = mv
    val Z = mu1 / math.sqrt(var1 / n1)
    val dof = n1 - 1
    StudentsT(dof).unnormalizedPdf(Z)
  }

  /**
   * Builds one doc per result, sends them with a 10-second commitWithin, then commits explicitly;
   * the returned response is that commit's.
   */
  private def writeSolrDocs(jobId: String, jobConfig: ExperimentSQLJobConfig, outputCollection: SolrCollection, timestampTdt: String, aggrType: String, results: Seq[VariantResult], confidence: Option[Double]): UpdateResponse = {

    // convert rows into SolrInputDocuments
    val solrDocs = results.map( row => {

      val doc = new SolrInputDocument()
      doc.setField("value_d", row.value)
      doc.setField("aggr_job_id_s", jobId)
      doc.setField("aggr_id_s", jobConfig.getId)
      // Metric name and job id joined by an underscore, e.g. "ctr" and "job1" give "ctr_job1".
      doc.setField("metric_type_s", metricType(jobId, jobConfig))
      doc.setField("run_id_s", jobConfig.getExperiment.getRunId)
      doc.setField("aggr_type_s", aggrType)
      doc.setField("metric_name_s", jobConfig.getMetricName)
      doc.setField("experiment_id_s", jobConfig.getExperimentId)
      doc.setField("timestamp_tdt", timestampTdt)
      doc.setField("variant_id_s", row.id)
      doc.setField("count_i", row.count)

      // bayesian results
      if (row.bayesianInferences.nonEmpty) {
        val b = row.bayesianInferences.get
        if (b.probabilityOfBeatingControl.nonEmpty) {
          doc.setField("probability_of_beating_d", b.probabilityOfBeatingControl.get)
        }
        doc.setField("probability_of_winning_d", b.probabilityOfBeatingAll)
        // Stored as "variantId:probability" strings, one per other variant.
        doc.setField("probability_of_beating_each_dd", b.probabilityOfBeatingEach.map(kv => kv._1 + ":" + kv._2).asJavaCollection)
      }

      // frequentist results
      if (row.frequentistInferences.nonEmpty) {
        val f = row.frequentistInferences.get
        doc.setField("pvalue_d", f.pValue)
        doc.setField("sample_size_i", f.sampleSize)
        // The stored minimum detectable effect is floored at 0.001.
        doc.setField("minimum_detectable_effect_d", Math.max(f.currentMDE, 0.001d))
        doc.setField("confidence_d", f.confidence)
      }

      doc.setField("mean_d", row.meanAndVariance.mean)
      doc.setField("stddev_d", row.meanAndVariance.stdDev)
      doc.setField("queries_i", row.queries)

      if (confidence.isDefined) {
        doc.setField("overall_confidence_d", confidence.get)
      }

      doc
    })

    // write them to Solr
    val commitWithinMs = 10000
    val batchSize = 2000
    LOG.info("Writing docs to " + outputCollection)
    val solrClient = SolrSupport.getCachedCloudClient(outputCollection.zkConnect)
    SolrSupport.sendBatchToSolrWithRetry(outputCollection.zkConnect,
      solrClient, outputCollection.collectionName, solrDocs, Some(commitWithinMs))
    solrClient.commit(outputCollection.collectionName)
  }

  private def metricType(jobId: String, jobConfig: ExperimentSQLJobConfig) = {
    jobConfig.getMetricName + "_" + jobId
  }

  /**
   * The query runs on the prepared session and dataset, with the alias map supplying extra tables
   * such as variant_queries; the params carry only the experiment id.
   */
  private def executeSQL(sqlExecutor: SQLExecutor, sql: String, preparedDataset: PreparedDataset, inputTableName: String, tableAliasMap: mutable.Map[String, String], experimentId: String, executionTime: Date): DatasetAndNotes = {

    val df = preparedDataset.getDf

    LOG.info("SQL is: \n" + sql)
    LOG.info("inputTableName is " + inputTableName)

    val sqlParams = SQLParams.builder().setId(experimentId)
      .build()

    sqlExecutor.executePreparedSQL(preparedDataset.getSession, df, inputTableName, sqlParams, sql, executionTime, tableAliasMap)
  }

  /**
   * Both placeholder forms are replaced. Example: "FROM $inputCollection WHERE experiment_id =
   * '${experimentId}'" with table t and id e1 becomes "FROM t WHERE experiment_id = 'e1'" before
   * cleanSQL runs.
   */
  private def prepareSQL(inputTable: String, experimentId: String, sql: String) = {
    SQLSupport.cleanSQL(sql.replace("${inputCollection}", inputTable).replace("$inputCollection", inputTable).replace("${experimentId}", experimentId).replace("$experimentId", experimentId))
  }
}
