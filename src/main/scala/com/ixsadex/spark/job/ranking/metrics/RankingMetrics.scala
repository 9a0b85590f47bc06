/*
 * Computes precision, recall, F1, NDCG and MAP at a rank cutoff k. It compares ground-truth query
 * and document ratings loaded from a Solr collection against the ranked results that query
 * pipelines, and optionally the variants of an experiment, return for the same queries.
 * runLoadSave drives the flow: it loads the ground truth, collects its distinct queries, sends
 * each query through each pipeline on the executors, then scores each result set against the
 * ground truth. Each score set is written to an output Solr collection as one overall document
 * and, when enabled, one document per query, and a single commit at the end makes them visible.
 */
package com.ixsadex.spark.job.ranking.metrics

import java.time.Instant
import java.time.format.DateTimeFormatter

import com.ixsadex.apollo.client.resources.{ExperimentClientResource, QueryPipelineClientResource}
import com.ixsadex.apollo.common.models.experiment.{Experiment, ExperimentVariant}
import com.ixsadex.apollo.pipeline.query.config.ParamAndValue
import com.ixsadex.apollo.security.AuthorizationContext
import com.ixsadex.apollo.solr.response.JSONResponse
import com.ixsadex.spark.job.SparkPipelineWriter
import com.ixsadex.spark.job.config.RankingMetricsSparkJobConfig
import com.ixsadex.spark.ml.recommenders.SolrCollection
import com.ixsadex.spark.util.{ConfigurationConstants, DatasetLoader, SolrQuerySupport, SolrSupport}
import com.ixsadex.spark.{FusionClient, SolrConf, SolrRelation, ZKConnection}
import javax.ws.rs.core.MultivaluedHashMap
import org.apache.commons.lang3.StringUtils
import org.apache.solr.client.solrj.SolrQuery
import org.apache.solr.common.SolrInputDocument
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SparkSession
import org.apache.spark.storage.StorageLevel
import org.slf4j.{Logger, LoggerFactory}

import scala.collection.JavaConverters._

/**
 * Carries no members; it serves only as the class that names the logger.
 */
class RankingMetrics {}
/**
 * One metric set for a pipeline, a variant or a single query, with each value taken at the job's
 * cutoff k.
 */
case class RankingMetricsOutput(precision:Double, recall: Double, f1: Double, ndcg: Double, map: Double) {
  override def toString() = s"RankingMetricsOutput Precision: $precision Recall: $recall f1: $f1 ndcg: $ndcg map: $map"
}

/**
 * groundTruthQueryCount is the number of distinct ground-truth queries; metrics is keyed by
 * pipeline id for plain pipelines and by variant id for experiment variants.
 */
case class RankingMetricsJobOutput(groundTruthQueryCount: Int, metrics: Map[String, RankingMetricsOutput])

/**
 * Names a pipeline to score and the collection its queries run against.
 */
case class CollectionAndPipeline(collection: SolrCollection, pipelineId: String)

/**
  * The spark ranking metrics will create precision, recall, f1, ndcg, and map at k metrics
  * based on a ground truth set of data pulled from a Solr collection and the output of a query
  * pipeline.
  */
object RankingMetrics {

  private val LOG: Logger = LoggerFactory.getLogger(classOf[RankingMetrics])

  /**
   * Written to aggr_type_s on each output document and sent as the source parameter on each
   * pipeline request.
   */
  val JOB_TYPE = "ranking_metrics"
  /**
   * Doc type of overall documents; only documents of this type receive the map field.
   */
  val ALL_TYPE = "all"
  val QUERY_METRIC_TYPE = "query"
  val DOC_TYPE_FIELD_NAME = "doc_type_s"
  val JOB_NAME_FIELD_NAME = "job_name_s"

  /**
   * Holds "variant" for experiment variants, or the type the caller passes, which is "qp" from
   * runLoadSave.
   */
  val VARIANT_TYPE_FIELD_NAME = "variant_type_s"

  val TIMESTAMP_FIELD_NAME = "timestamp_tdt"
  val QUERY_FIELD_NAME = "query_s"
  val PRECISION_METRIC: String = "precision"
  val RECALL_METRIC: String = "recall"
  val F1_METRIC: String = "f1"
  val NDCG_METRIC: String = "ndcg"
  val MAP_METRIC: String = "map"

  /**
   * Runs the whole job and returns the distinct ground-truth query count together with all
   * metrics. Output documents are sent by the scoring helpers and committed only at the end.
   */
  def runLoadSave(sparkContext: SparkContext, jobId: String, jobConfig: RankingMetricsSparkJobConfig, groundTruthCollection: SolrCollection,
                  variants: java.util.List[CollectionAndPipeline], outputCollection: SolrCollection, zkConnection: ZKConnection): RankingMetricsJobOutput = {

    val k = jobConfig.getRankingPositionK
    val sparkSession = SparkSession.builder.config(sparkContext.getConf).getOrCreate
    val experimentClientResource: ExperimentClientResource = FusionClient.clientFor(zkConnection, classOf[ExperimentClientResource])

    // The experiment is fetched only when an experiment id is configured; otherwise only the
    // listed pipelines are scored.
    val experiment: Option[Experiment] = if (jobConfig.getRankingExperimentConfig.getExperimentId != null) Some(experimentClientResource.getEntity(jobConfig.getRankingExperimentConfig.getExperimentId)) else None

    // One timestamp is shared by every document this run writes, so all rows of a run carry the
    // same value.
    val timestamp = DateTimeFormatter.ISO_INSTANT.format(Instant.now)

    // Option(...) turns a null run id into None, and run_id_s is then left off the output
    // documents.
    val runId = experiment.flatMap(e => Option(e.getRunId))

    val groundRDDOption = getGroundTruthRDD(jobConfig.getGroundTruthConfig, groundTruthCollection, sparkSession, k)

    // Ground truth with no positive-weight rows gives nothing to compare. The method returns a
    // zero count and empty metrics without querying any pipeline or committing.
    if (groundRDDOption.isEmpty) return RankingMetricsJobOutput(0, Map.empty)

    val groundRDD = groundRDDOption.get

    // The distinct queries are collected to the driver because they are needed both as a local
    // index map and as an RDD that fans out the pipeline requests.
    val distinctQueries = groundRDD.map(rankedDoc => rankedDoc.query).distinct().collect().toList

    val distinctQueriesRDD = sparkSession.sparkContext.parallelize(distinctQueries)

    // Example: queries List("shoes","hat") give Map("shoes"->0,"hat"->1), and runMetricsJob uses
    // these as user indexes.
    val queryIdx = distinctQueries.zipWithIndex.toMap

    // Each RDD is lazy, so its pipeline requests run only when its metrics are computed. Keys are
    // pipeline ids, so two entries with the same pipeline id collapse to the last one.
    val queryPipelineRDDs: Map[String, RDD[RankedDocument]] = variants.asScala.map(variant => {
      val rdd = getExperimentDF(jobConfig, zkConnection, variant.collection.collectionName, distinctQueriesRDD, variant.pipelineId, k, List())
      variant.pipelineId -> rdd
    }).toMap

    // The ground truth is reused by every pipeline and variant score and by each per-query join,
    // so it is cached instead of being recomputed from Solr for each use.
    groundRDD.persist(StorageLevel.MEMORY_AND_DISK)

    val pipelineMetrics: Map[String, RankingMetricsOutput] = calculateMetricsForPipelines(groundRDD, queryPipelineRDDs, queryIdx, sparkSession, jobConfig, jobId, "qp", outputCollection, timestamp)

    val experimentMetrics: Option[Map[String, RankingMetricsOutput]] = if (experiment.isDefined) {
        val variants = experiment.get.getVariants.asScala.toList
        val experimentRDDs = collection.mutable.Map.empty[ExperimentVariant, RDD[RankedDocument]]

        variants.foreach(variant => {
          // An empty collection name on the variant falls back to the experiment's base signals
          // collection.
          val variantCollection = if (StringUtils.isNotEmpty(variant.getCollectionName())) variant.getCollectionName() else experiment.get.getBaseSignalsCollection
          // A variant with no pipeline is only logged and gets no entry in the returned metrics.
          if (variant.getPipeline == null) {
            LOG.warn(s"Pipeline not defined on variant ${variant.getName}")
          } else {
            // Unlike plain pipelines, a variant's params are forwarded with each of its requests.
            val experimentDF = getExperimentDF(jobConfig, zkConnection, variantCollection, distinctQueriesRDD, variant.getPipeline, k, variant.getParams.asScala.toList)
            experimentRDDs.put(variant, experimentDF)
          }
        })

        val metrics = calculateMetricsForExperimentVariants(groundRDD, experimentRDDs.toMap, runId, queryIdx, sparkSession, jobConfig, jobId, outputCollection, timestamp)
        Some(metrics)
      } else {
        None
      }

    // ++ keeps the right-hand value on a key clash, so a pipeline id equal to a variant id reports
    // the pipeline metrics.
    val metrics = if (experimentMetrics.isDefined) experimentMetrics.get ++ pipelineMetrics else pipelineMetrics

    groundRDD.unpersist()
    // One commit after all scoring makes every overall and per-query document written during the
    // run visible.
    val cloudClient = SolrSupport.getCachedCloudClient(outputCollection.zkConnect)
    cloudClient.commit(outputCollection.collectionName)
    RankingMetricsJobOutput(distinctQueries.length, metrics)
  }

  /**
   * Scores each experiment variant and writes its overall document tagged with the experiment id,
   * run id and objective name. Returns the metrics keyed by variant id.
   */
  def calculateMetricsForExperimentVariants(groundRDD: RDD[RankedDocument], experimentRDDs: Map[ExperimentVariant, RDD[RankedDocument]],
                                            runId: Option[String], queryIdx: Map[String,Int], sparkSession: SparkSession, jobConfig: RankingMetricsSparkJobConfig,
                                            jobId: String, outputCollection: SolrCollection, timestamp: String): Map[String, RankingMetricsOutput] = {

    val metrics = collection.mutable.Map.empty[String, RankingMetricsOutput]
    experimentRDDs.foreach({
      case (variant, rdd) =>
        // The variant RDD feeds runMetricsJob and possibly the per-query join, so caching avoids
        // rerunning its pipeline requests for the second use.
        rdd.persist(StorageLevel.MEMORY_AND_DISK)
        val qpResult = runMetricsJob(groundRDD, queryIdx, rdd, jobConfig.getRankingPositionK, sparkSession)
        metrics += variant.getId -> qpResult
        LOG.info(s"Results for variant ${variant}: ${qpResult}")
        // Some wraps the objective name even when it is null; constructTemplateSolrInputDocument
        // checks for that case.
        saveMetricsToSolr(sparkSession, qpResult, jobConfig.getId, jobId, variant.getId, "variant", outputCollection, Some(jobConfig.getRankingExperimentConfig.getExperimentId), runId, Some(jobConfig.getRankingExperimentConfig.getExperimentObjectiveName), timestamp)

        if (jobConfig.getMetricsPerQuery) {
          LOG.info("Calculating metrics per query")
          // Both sides are grouped by query and inner-joined, so a query for which the variant
          // returned no documents gets no per-query document.
          val queryRDDs = groundRDD.groupBy(_.query).join(rdd.groupBy(_.query))
          calculateMetricsPerQuery(queryRDDs, jobConfig.getRankingPositionK, jobConfig.getId, jobId, outputCollection, variant.getId, "variant",  Some(jobConfig.getRankingExperimentConfig.getExperimentId), runId, Some(jobConfig.getRankingExperimentConfig.getExperimentObjectiveName), timestamp)
        }
        // Released after use so cached result sets do not pile up across variants.
        rdd.unpersist()
    })

    metrics.toMap

  }

  /**
   * Follows the same flow as the variant method but for plain pipelines, with no experiment or run
   * fields; variantType is written as given.
   */
  def calculateMetricsForPipelines(groundRDD: RDD[RankedDocument], experimentRDDs: Map[String, RDD[RankedDocument]],
                                   queryIdx: Map[String,Int], sparkSession: SparkSession, jobConfig: RankingMetricsSparkJobConfig,
                                   jobId: String, variantType: String, outputCollection: SolrCollection, timestamp: String): Map[String, RankingMetricsOutput] = {

    val metrics = collection.mutable.Map.empty[String, RankingMetricsOutput]

    experimentRDDs.foreach({
      case (id, rdd) =>
        rdd.persist(StorageLevel.MEMORY_AND_DISK)
        val qpResult = runMetricsJob(groundRDD, queryIdx, rdd, jobConfig.getRankingPositionK, sparkSession)
        metrics += id -> qpResult
        LOG.info(s"Results for query pipeline ${id}: ${qpResult}")
        saveMetricsToSolr(sparkSession, qpResult, jobConfig.getId, jobId, id, variantType , outputCollection, None, None, None, timestamp)

        if (jobConfig.getMetricsPerQuery) {
          LOG.info("Calculating metrics per query")
          val queryRDDs = groundRDD.groupBy(_.query).join(rdd.groupBy(_.query))
          calculateMetricsPerQuery(queryRDDs, jobConfig.getRankingPositionK, jobConfig.getId, jobId, outputCollection, id, variantType, None, None, None, timestamp)
        }
        rdd.unpersist()
    })

    metrics.toMap

  }

  /**
   * Per-query metrics are computed locally inside each task from that query's grouped documents,
   * then indexed as documents of type query.
   */
  def calculateMetricsPerQuery(rdd: RDD[(String, (Iterable[RankedDocument], Iterable[RankedDocument]))], k: Int, jobName: String, jobId: String, outputCollection: SolrCollection, variantId: String, variantType: String, experimentId: Option[String], runId: Option[String], metricName: Option[String], timestamp: String): Unit = {
    val solrDocs:RDD[SolrInputDocument] = rdd.flatMap({
      case (query, (groundDocs, experimentDocs)) =>
        val groundTruthDocIds = groundDocs.toList.map(rankedDoc => rankedDoc.docId)
        val experimentDocIds = experimentDocs.toList.map(rankedDoc => rankedDoc.docId)
        // The doc index is local to one query. Example: ground [a,b] and results [b,c] give
        // [a,b,c], so a->0, b->1 and c->2.
        val uniqueDocIds: List[String] = (groundTruthDocIds union experimentDocIds).distinct
        val docIdx = uniqueDocIds.zipWithIndex.toMap

        // The user is fixed at 1 because only one query is in scope here.
        val groundTruthIdx = groundDocs.toList.map(rankedDocument => RankedIdxDocument(1, docIdx(rankedDocument.docId), rankedDocument.rating))
        val experimentIdx = experimentDocs.toList.map(rankedDocument => RankedIdxDocument(1, docIdx(rankedDocument.docId), rankedDocument.rating))
        val predictionAndLabels = SparkRankingMetrics.predictionAndLabels(groundTruthIdx, experimentIdx)
        val precision = SparkRankingMetrics.precisionAt(k, predictionAndLabels._1, predictionAndLabels._2)
        val recall = SparkRankingMetrics.recallAt(k, predictionAndLabels._1, predictionAndLabels._2)
        val f1At = SparkRankingMetrics.f1At(k, predictionAndLabels._1, predictionAndLabels._2)
        val ndcg = SparkRankingMetrics.ndcgAt(k, predictionAndLabels._1, predictionAndLabels._2)
        val mapValue = SparkRankingMetrics.mapAt(k, predictionAndLabels._1, predictionAndLabels._2)
        val rankingMetrics = RankingMetricsOutput(precision, recall, f1At, ndcg, mapValue)

        val templateSolrInputDocument = constructTemplateSolrInputDocument(jobId, jobName, QUERY_METRIC_TYPE, variantType, variantId, Some(query), experimentId, runId, metricName, timestamp)
        constructSolrDocuments(templateSolrInputDocument, rankingMetrics, QUERY_METRIC_TYPE)
    })

    // The flatMap is lazy, so the per-query scores are computed only when indexDocs consumes
    // solrDocs.
    SolrSupport.indexDocs(outputCollection.zkConnect, outputCollection.collectionName, 1000, solrDocs, Some(10))

  }

  // create the complete Solr Input Doc
  def constructSolrDocuments(templateSolrInputDocument: SolrInputDocument, rankingMetricsOutput: RankingMetricsOutput, doc_type: String): List[SolrInputDocument] = {
    // deepCopy leaves the template unchanged, so the template can be reused for other metric
    // documents.
    val metricsSolrInputDoc = templateSolrInputDocument.deepCopy()
    metricsSolrInputDoc.setField(s"mvalue_${PRECISION_METRIC}_d", rankingMetricsOutput.precision)
    metricsSolrInputDoc.setField(s"mvalue_${RECALL_METRIC}_d", rankingMetricsOutput.recall)
    metricsSolrInputDoc.setField(s"mvalue_${F1_METRIC}_d", rankingMetricsOutput.f1)
    metricsSolrInputDoc.setField(s"mvalue_${NDCG_METRIC}_d", rankingMetricsOutput.ndcg)

    // map won't exist at a per query level
    if (doc_type.equals(ALL_TYPE)) {
      metricsSolrInputDoc.setField(s"mvalue_${MAP_METRIC}_d", rankingMetricsOutput.map)
    }
    // Returns a single document per call; at the per-query level the map value is computed but not
    // written.
    List(metricsSolrInputDoc)
  }

  /**
   * Builds the fields shared by every output document, overall or per query.
   */
  def constructTemplateSolrInputDocument(jobId: String, jobName: String, docType: String,
                                         variantType: String, variantId: String, query: Option[String],
                                         experimentId: Option[String], runId: Option[String], metricName: Option[String],
                                         timestamp: String): SolrInputDocument = {

    val templateSolrInputDocument = new SolrInputDocument()
    // required fields
    templateSolrInputDocument.setField("aggr_job_id_s", jobId)
    templateSolrInputDocument.setField("aggr_id_s", jobName)
    templateSolrInputDocument.setField("aggr_type_s", JOB_TYPE)
    templateSolrInputDocument.setField(DOC_TYPE_FIELD_NAME, docType)
    templateSolrInputDocument.setField(VARIANT_TYPE_FIELD_NAME, variantType)

    templateSolrInputDocument.setField(TIMESTAMP_FIELD_NAME, timestamp)

    // optional
    if (query.isDefined) templateSolrInputDocument.setField(QUERY_FIELD_NAME, query.get)

    if (experimentId.isDefined) {
      templateSolrInputDocument.setField("experiment_id_s", experimentId.get)
      // Example: experiment "e1" and variant "v2" give variant_id_s "e1:v2".
      templateSolrInputDocument.setField("variant_id_s", s"${experimentId.get}:${variantId}")
      // These are fixed values, not computed from the data.
      templateSolrInputDocument.setField("confidence_d", 1.0)
      templateSolrInputDocument.setField("pvalue_d", 0.0)
    } else {
      templateSolrInputDocument.setField("variant_id_s", variantId)
    }

    if (runId.isDefined) {
      templateSolrInputDocument.setField("run_id_s", runId.get)
    }

    // The Option may hold null because callers wrap a possibly null objective name with Some, so
    // both checks are needed.
    if (metricName.isDefined && metricName.get != null) {
      templateSolrInputDocument.setField("metric_name_s", metricName.get)
    }
    templateSolrInputDocument
  }

  /**
   * Writes one overall document of doc type all, so it carries map and no query field. It is sent
   * straight to the collection and left for runLoadSave's commit.
   */
  def saveMetricsToSolr(sparkSession: SparkSession, results: RankingMetricsOutput, jobName: String, jobId: String, variantId: String, variantType: String, outputCollection: SolrCollection, experimentId: Option[String], runId: Option[String], metricName: Option[String], timestamp: String): Unit = {

    val templateDoc = constructTemplateSolrInputDocument(jobId, jobName, ALL_TYPE, variantType, variantId, None, experimentId, runId, metricName, timestamp)
    val docs = constructSolrDocuments(templateDoc, results, ALL_TYPE)
    SolrSupport.sendBatchToSolrWithRetry(outputCollection.zkConnect, SolrSupport.getCachedCloudClient(outputCollection.zkConnect), outputCollection.collectionName, docs, Some(10))
  }

  /**
   * Returns None when the filtered query matches no documents, so runLoadSave can stop early; k is
   * not read here.
   */
  def getGroundTruthRDD(groundConfig: RankingMetricsSparkJobConfig.GroundTruthConfig, groundTruthCollection: SolrCollection, sparkSession: SparkSession, k: Int): Option[RDD[RankedDocument]] = {
    // The exclusive lower bound keeps only rows with a weight greater than 0. Example: weight
    // field w gives w:{0 TO *].
    val weightFilterRange = s"${groundConfig.getWeightField}:{0 TO *]"
    val filterString = StringUtils.join(groundConfig.getFilterQueries(), ",")
    // Example: filter queries ["type:click","env:prod"] with weight field w give
    // "type:click,env:prod,w:{0 TO *]".
    val filters = if (filterString.isEmpty) weightFilterRange else filterString + s",${weightFilterRange}"

    val options = Map(
      ConfigurationConstants.SOLR_ZK_HOST_PARAM -> groundTruthCollection.zkConnect,
      ConfigurationConstants.SOLR_COLLECTION_PARAM -> groundTruthCollection.collectionName,
      ConfigurationConstants.SOLR_FIELD_PARAM -> s"${groundConfig.getDocIdField},${groundConfig.getQueryField},${groundConfig.getWeightField}",
      ConfigurationConstants.SOLR_FILTERS_PARAM -> filters)

    val solrQuery: SolrQuery = SolrRelation.buildQuery(new SolrConf(DatasetLoader.getTimePartitionOpts(options)))
    // Matches are counted before loading, so an empty ground truth never builds a DataFrame.
    val numDocs = SolrQuerySupport.getNumDocsFromSolr(solrQuery.get("collection"), groundTruthCollection.zkConnect, Some(solrQuery))
    if (numDocs > 0) {
      val df = DatasetLoader.SolrIOJobConfigLoader(sparkSession.read).loadData(options)

      // Verify that the ground truth data has the fields that the config requires
      require(df.schema.fieldNames.contains(groundConfig.getDocIdField), s"Schema does not contain key ${groundConfig.getDocIdField}.  Schema: ${df.schema.fieldNames.mkString(",")}.")
      require(df.schema.fieldNames.contains(groundConfig.getQueryField), s"Schema does not contain key ${groundConfig.getQueryField}. Schema: ${df.schema.fieldNames.mkString(",")}.")
      require(df.schema.fieldNames.contains(groundConfig.getWeightField), s"Schema does not contain key ${groundConfig.getWeightField}. Schema: ${df.schema.fieldNames.mkString(",")}.")

      // getString and getDouble expect string query and doc id columns and a double weight column;
      // any other type fails at runtime on the executors.
      val rdd = df.rdd.map(row => RankedDocument(row.getString(row.fieldIndex(groundConfig.getQueryField)), row.getString(row.fieldIndex(groundConfig.getDocIdField)), row.getDouble(row.fieldIndex(groundConfig.getWeightField))))
      Some(rdd)
    } else {
      None
    }
  }

  /**
   * Sends every distinct query through one pipeline on the executors, asking for k rows, and
   * yields the ranked doc ids.
   */
  def getExperimentDF(jobConfig: RankingMetricsSparkJobConfig, zKConnection: ZKConnection,
                      experimentCollection: String, uniqueQueries: RDD[String], queryPipelineId: String, k: Int, optionalParams: List[ParamAndValue]): RDD[RankedDocument] = {
    val pipeline = uniqueQueries.flatMap(query => {
      queryFusionAndParseResponse(queryPipelineId, experimentCollection, query, k.toString, jobConfig.getRankingExperimentConfig.getDocIdField, zKConnection, optionalParams)
    })

    // Drops the empty-id placeholder that queryFusionAndParseResponse returns on failure or when
    // there are no results, plus any null id. Such queries contribute no result documents.
    pipeline.filter(rankedDocument => rankedDocument.docId != null && rankedDocument.docId.length > 0)
  }

  /**
   * Each token is escaped with a leading backslash; && and || are matched as pairs.
   */
  val specialQueryChars = List("+", "-", "&&", "||", "!", "(", ")", "{", "}", "[", "]", "^", "\"", "~", "*", "?", ":", "/")
  def escapeSolrQuery(q: String): String = {
    var query = q
    for (e <- specialQueryChars) {
      // Example: "a:b (x)" becomes "a\:b \(x\)".
      query = query.replace(e, "\\" + e)
    }
    query
  }

  /**
   * Queries one pipeline and returns the doc ids in result order. On any failure it returns a
   * single placeholder with an empty doc id.
   */
  def queryFusionAndParseResponse(qpId: String, collection: String, query: String, rows: String, docIdField: String, zkConnection: ZKConnection, optionalParams: List[ParamAndValue]): List[RankedDocument] = {
    val requestParams = new MultivaluedHashMap[String, String]()
    requestParams.putSingle("q", escapeSolrQuery(query))
    requestParams.putSingle("rows", rows)
    requestParams.putSingle("wt", "json")
    // Only the doc id field is requested because nothing else is read from the response.
    requestParams.putSingle("fl", docIdField)
    requestParams.putSingle("source", JOB_TYPE)

    if (optionalParams.nonEmpty) {
      optionalParams.foreach { f =>

        if (f.getKey != null && f.getValue != null)
          // add, not putSingle, so a key given more than once sends all of its values; entries
          // with a null key or value are skipped.
          requestParams.add(f.getKey, f.getValue)
      }
    }

    // A client is obtained on each call, inside the executor tasks.
    val queryPipelineClient: QueryPipelineClientResource = FusionClient.clientFor(zkConnection, classOf[QueryPipelineClientResource])

    val response = queryPipelineClient.query(qpId, collection, "select", new com.ixsadex.apollo.rest.RequestParams(requestParams), SparkPipelineWriter.getMockHttpHeader, AuthorizationContext.DEFAULT)
    if (response != null) {
      if (response.isInstanceOf[JSONResponse]) {
        try {
          val jsonResponse = response.asInstanceOf[JSONResponse]
          val responseHeader = jsonResponse.query("/responseHeader/status")
          if (responseHeader.isPresent) {
            // Any status other than 0 is logged and falls through to the placeholder.
            if (responseHeader.get().asInstanceOf[Int] == 0) {
              // only parse if we have a 0 status code
              val numFound = jsonResponse.query("/response/numFound").get().asInstanceOf[Int]
              if (numFound > 0) {
                // Read only when at least one document matched; zero matches are logged at debug
                // level.
                val docIds = jsonResponse.getDocIds(docIdField)

                if (docIds != null) {
                  val list: List[String] = docIds.asScala.toList
                  return list.zipWithIndex.map { case (docId, idx) => RankedDocument(query, docId, 1.0 / idx + 1) }
                }
              } else {
                LOG.debug(s"No docs returned for query ${requestParams} with pipeline ${qpId}")
              }
            } else {
              LOG.error(s"Non zero status querying Fusion. Response header: ${responseHeader.get()}")
            }
          } else {
            LOG.error(s"Response header not found on response for query ${requestParams} with pipeline ${qpId}")
          }
        } catch {
          // Parsing errors, including failed casts, are logged rather than rethrown, so one bad
          // response does not fail the Spark task.
          case e: Exception =>
            LOG.error(s"Error parsing query pipeline response. ${e.getMessage} for params ${requestParams} with pipeline ${qpId}")
            e.printStackTrace()
        }
      } else {
        LOG.warn(s"Unknown response type '${response.getClass}' from Fusion query pipelines for query ${requestParams} with pipeline ${qpId}")
      }
    }
    // Reached on a null response, an unknown response type, a bad status, no matches, null ids or
    // a caught exception.
    List(RankedDocument(query, "", 1))
  }

  /**
   * Scores one result set against the ground truth across all queries at once, using integer
   * indexes.
   */
  def runMetricsJob(groundRDD: RDD[RankedDocument], queryIdx: Map[String,Int], experimentRDD: RDD[RankedDocument], k: Int, sparkSession: SparkSession): RankingMetricsOutput = {
    // The doc index covers ids from both sides, so every document, whether judged or returned,
    // gets an index.
    val uniqueDocIds: RDD[String] = groundRDD.map(rankedDoc => rankedDoc.docId).union(experimentRDD.map(rankedDoc => rankedDoc.docId)).distinct()
    val docIdx = uniqueDocIds.zipWithIndex().map({case (docId, idx) => (docId, idx.toInt)})

    // docIdx is joined twice below, so caching keeps zipWithIndex from being recomputed.
    docIdx.persist(StorageLevel.MEMORY_AND_DISK)

    val groundIdxRDD: RDD[RankedIdxDocument] = modifyToIdxRDD(groundRDD, queryIdx, docIdx)
    val experimentIdxRDD: RDD[RankedIdxDocument] = modifyToIdxRDD(experimentRDD, queryIdx, docIdx)

    import sparkSession.implicits._
    val groundIdxDataset = groundIdxRDD.toDS()
    val experimentIdxDataset = experimentIdxRDD.toDS()

    // Pipeline results act as predictions and the ground truth as labels, with rating as the
    // relevance column.
    val sparkRankingMetrics = new SparkRankingMetrics(predictionCol = experimentIdxDataset, labelCol = groundIdxDataset, ratingCol = "rating")
    val rankingMetricsOutput = RankingMetricsOutput(sparkRankingMetrics.precisionAt(k), sparkRankingMetrics.recallAt(k), sparkRankingMetrics.f1At(k), sparkRankingMetrics.ndcgAt(k), sparkRankingMetrics.mapAt(k))
    docIdx.unpersist()
    rankingMetricsOutput
  }

  def modifyToIdxRDD(rdd: RDD[RankedDocument], queryIdx: RDD[(String, Int)], docIdx: RDD[(String, Int)]): RDD[RankedIdxDocument] = {
    // user : query
    // item : doc
    val docsPerQueryWithDocIndex: RDD[(String, Int, Double)] = rdd.keyBy(_.docId).join(docIdx.keyBy(_._1)).map({case (docId, (rankedDocument, (docId2, docIndex))) => (rankedDocument.query, docIndex, rankedDocument.rating)})
    val docsPerQueryWithIdx: RDD[RankedIdxDocument] = docsPerQueryWithDocIndex.keyBy(_._1).join(queryIdx.keyBy(_._1)).map({case (query, ((query2, docIndex, rating), (query3, queryIndex))) => RankedIdxDocument(queryIndex, docIndex, rating)})
    docsPerQueryWithIdx
  }

  /**
   * Joins each document to its doc index by id, then looks up its query index in the driver-side
   * map.
   */
  def modifyToIdxRDD(rdd: RDD[RankedDocument], queryIdx: Map[String, Int], docIdx: RDD[(String, Int)]) = {
    // user : query
    // item : doc
    val docsPerQueryWithDocIndex: RDD[(String, Int, Double)] = rdd.keyBy(_.docId).join(docIdx.keyBy(_._1)).map({ case (docId, (rankedDocument, (docId2, docIndex))) => (rankedDocument.query, docIndex, rankedDocument.rating) })
    // queryIdx(query) throws NoSuchElementException for a query not in the map. runLoadSave builds
    // the map from the same distinct queries it sends to the pipelines, so every query is found.
    val docsPerQueryWithIdx: RDD[RankedIdxDocument] = docsPerQueryWithDocIndex.map({ case (query, docIndex, rating) => RankedIdxDocument(queryIdx(query), docIndex, rating) })
    docsPerQueryWithIdx
  }
}
/**
 * One ranked row, either a ground-truth judgment with its weight or a pipeline result.
 */
case class RankedDocument(query: String, docId: String, rating: Double)
/**
 * The integer form used for scoring, where user is the query index and item is the doc index.
 */
case class RankedIdxDocument(user: Int, item: Int, rating: Double)
