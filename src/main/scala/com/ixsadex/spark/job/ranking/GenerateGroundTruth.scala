/*
 * Builds per-query relevance ground truth from search logs and click signals held in one Solr
 * collection. runLoadSave takes the most frequent logged queries from a facet request. For each
 * query it loads response logs and click signals as DataFrames and joins them on configured keys.
 * Each click counts once for the clicked doc and as a skip for every doc listed before it, and
 * per-doc click ratios above zero are indexed into the output collection under the current run id.
 * Output from earlier runs of the same config is then deleted and this run's documents are
 * counted.
 */
package com.ixsadex.spark.job.ranking

import java.time.Instant
import java.time.format.DateTimeFormatter

import com.ixsadex.apollo.common.util.UUIDUtils
import com.ixsadex.spark.job.config.GroundTruthSparkJobConfig
import com.ixsadex.spark.ml.recommenders.SolrCollection
import com.ixsadex.spark.util.{ConfigurationConstants, DatasetLoader, SolrQuerySupport, SolrSupport}
import com.ixsadex.spark.{SolrConf, SolrRelation, ZKConnection}
import org.apache.solr.client.solrj.SolrQuery
import org.apache.solr.client.solrj.request.UpdateRequest
import org.apache.solr.common.SolrInputDocument
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scala.collection.mutable

/**
 * Empty class whose only shown use is as the logger category.
 */
class GenerateGroundTruth {}

object GenerateGroundTruth {

  private val log = LoggerFactory.getLogger(classOf[GenerateGroundTruth])
  val SEARCH_LOGS_QUERY_FIELD_NAME = "query"
  val SEARCH_LOGS_PIPELINE_FIELD_NAME = "pipeline_id"
  val SEARCH_LOGS_DOC_IDS_FIELD_NAME = "doc_ids_s"
  /**
   * Restricts the signals collection to response log entries, both in the facet request and when
   * loading search logs.
   */
  val SEARCH_LOGS_FILTER_QUERY = s"type:response"

  def runLoadSave(sparkContext: SparkContext, jobConfig: GroundTruthSparkJobConfig, jobId: String, zKConnection: ZKConnection,
                  signalsCollection: SolrCollection, outputCollection: SolrCollection): GroundTruthJobOutput = {
    val sparkSession = SparkSession.builder().config(sparkContext.getConf).getOrCreate()
    // One timestamp is computed per run, so every document indexed by this run gets the same
    // createdOn value.
    val timestamp = DateTimeFormatter.ISO_INSTANT.format(Instant.now())

    // Select top counted search logs queries from solr
    val topQueries = getFacetsFromCollection(signalsCollection.zkConnect, signalsCollection.collectionName, jobConfig.getSearchLogsPipeline,
      jobConfig.getFilterQueries.asScala.toList, jobConfig.getTopQueriesLimit)
    log.debug(s"Top queries selected from collection ${signalsCollection.collectionName} are: ${topQueries.mkString(",")}")

    // Returning here also skips deletePreviousJobResultsFromSolr, so output from earlier runs is
    // kept when no queries are found.
    if(topQueries.isEmpty) {
      return GroundTruthJobOutput(0, 0)
    }

    // Counts only queries that had both log and click data; it is logged, while the returned
    // output reports topQueries.size.
    var numValidQueries = 0
    topQueries.foreach { query =>
      // Click Skip
      // Get click/skip ratio per doc id per query
      val searchLogsDS = getSearchLogsDataframeForQuery(query, sparkSession, jobConfig.getSearchLogsPipeline, jobConfig.getJoinKeySearchLogs,
        signalsCollection, jobConfig.getSearchLogsAddOpts.asScala.toMap)
      val signalsDS = getSignalsDataframeForQuery(query, sparkSession, signalsCollection, jobConfig.getJoinKeySignals, jobConfig.getSignalsAddOpts.asScala.toMap)
      // A query is indexed only when both loaders returned a DataFrame, because each returns None
      // when Solr reports zero matching docs.
      if (signalsDS.isDefined && searchLogsDS.isDefined) {
        // Join Click and search logs DF on the configured join keys, keep search logs response docs and clicked doc
        val joinDF = searchLogsDS.get.join(signalsDS.get, searchLogsDS.get.col(jobConfig.getJoinKeySearchLogs) === signalsDS.get.col(jobConfig.getJoinKeySignals))
          .select(SEARCH_LOGS_DOC_IDS_FIELD_NAME, "doc_id")
        log.info("Schema for joined dataframe: " + joinDF.schema.mkString(","))

        import sparkSession.implicits._
        // Example: logged ids "a,b,c" with click on c yields (c,1,0),(a,0,1),(b,0,1); after
        // summing per doc, a doc with 1 click and 3 skips gets 1/(3+1)=0.25. Every tuple adds 1 to
        // either clicks or skips, so the denominator is never zero. Docs that were only skipped
        // get 0 and are dropped by the filter.
        val clickSkipRDD = joinDF.flatMap(row => getClickSkipValuesFromRow(row, query)).rdd.keyBy(_._1)
          .reduceByKey { case ((id, clicks1, skips1), (_, clicks2, skips2)) =>
            (id, clicks1 + clicks2, skips1 + skips2)
          }
          .mapValues{ case (_, clicks, skips) =>
            clicks.toFloat / (skips + clicks)
          }
          .filter(_._2 > 0)
        // Save to Solr for current query
        saveToSolr(timestamp, query, clickSkipRDD, jobConfig.getId, jobId, outputCollection)
        numValidQueries += 1
      } else {
        log.info(s"Empty queries and/or clicks for top query $query. Query will be excluded from ground truth consideration.")
      }
    }
    // Delete older job runs from solr
    deletePreviousJobResultsFromSolr(outputCollection, jobId, jobConfig.getId)

    // Counts only documents tagged with this run's id, after the deletion above has been
    // committed.
    val query = "aggr_job_id_s:" + jobId
    val numDocsIndexed = SolrQuerySupport.getNumDocsFromSolr(outputCollection.collectionName, outputCollection.zkConnect, Some(new SolrQuery(query)))
    log.info(s"Ground truth job finished with numQueries=${numValidQueries}, numDocsIndexed=${numDocsIndexed}")
    GroundTruthJobOutput(topQueries.size, numDocsIndexed)
  }

  /**
   * The query matches documents with this config's aggr_id_s and any aggr_job_id_s other than the
   * current run, so this run's output and other configs' output stay. It runs after indexing, so
   * older results remain until new ones are written, and the commit makes the deletion visible
   * before runLoadSave counts documents.
   */
  def deletePreviousJobResultsFromSolr(outputCollection: SolrCollection, jobRunId: String, jobId: String): Unit = {
    val collection = outputCollection.collectionName
    val cloudSolrClient = SolrSupport.getCachedCloudClient(outputCollection.zkConnect)
    val ur: UpdateRequest = new UpdateRequest
    val commonQuery = "aggr_job_id_s:" + jobRunId
    val dbq = "-" + commonQuery + " +aggr_id_s:" + jobId
    ur.deleteByQuery(dbq)
    DatasetLoader.LOG.info("Sending deleteByQuery " + dbq + " to " + collection + " to remove any pre-existing job output.")
    ur.process(cloudSolrClient, collection)
    cloudSolrClient.commit(collection)
  }

  /**
   * Each (docId, ratio) pair becomes one document; the weight is rounded half-up to four decimals,
   * e.g. 0.33333334 becomes 0.3333. aggr_job_id_s and aggr_id_s carry the run id and config id
   * used by deletePreviousJobResultsFromSolr and by the final count.
   */
  def saveToSolr(timestamp: String, query: String, rdd: RDD[(String, Float)], jobName: String, jobId: String, collection: SolrCollection): Unit = {
    val solrDocs = rdd.map { case (docId, weight) =>
      val solrInputDocument = new SolrInputDocument()
      solrInputDocument.setField("query", query)
      solrInputDocument.setField("docId", docId)
      solrInputDocument.setField("weight", BigDecimal(weight).setScale(4, BigDecimal.RoundingMode.HALF_UP).doubleValue())
      solrInputDocument.setField("createdOn", timestamp)
      solrInputDocument.setField("aggr_job_id_s", jobId)
      solrInputDocument.setField("aggr_id_s", jobName)
      solrInputDocument.setField("sourceType", "ground_truth")
      solrInputDocument.setField("source", jobName)
      solrInputDocument.setField("type", "ground_truth")
      solrInputDocument.setField("doc_type", "query_rewrite")
      solrInputDocument.setField("id", "ground_truth-" + UUIDUtils.randomId)
      solrInputDocument
    }
    SolrSupport.indexDocs(collection.zkConnect, collection.collectionName, 1000, solrDocs, Some(10))
  }

  /**
   * Splits the comma-separated logged ids, trims each one, and finds the first exact match of the
   * clicked id. Example: "x, y ,z" with click y gives (y,1,0) and (x,0,1); z, after the click,
   * gets nothing. A null field or a clicked id that is not in the list yields an empty list.
   */
  def getClickSkipValuesFromRow(row: Row, query: String): List[(String, Int, Int)] = {
    val docIdsField: String = row.getAs[String](SEARCH_LOGS_DOC_IDS_FIELD_NAME)
    val docIds: Seq[String] = if(docIdsField != null) docIdsField.split(",").map(s => if(s != null) s.trim else s).toSeq else null
    val clickedId: String = row.getAs[String]("doc_id")
    if(clickedId != null && docIds != null) {
      val indexOfClickedId = docIds.indexOf(clickedId)
      val clickSkipValues = mutable.ListBuffer.empty[(String, Int, Int)]
      if(indexOfClickedId != -1) {
        // Add click info for clicked doc id
        clickSkipValues += Tuple3(clickedId, 1, 0)

        //Add skip info for all doc ids before the clicked id
        for(i <- 0 until indexOfClickedId) {
          clickSkipValues += Tuple3(docIds(i), 0, 1)
        }
        log.debug(s"Click skip list produced for query ${query} is ${clickSkipValues}")
        return clickSkipValues.toList
      } else {
        log.warn("No clicked id inside doc id's")
      }
    }
    List.empty
  }

  /**
   * Sends a facet-only request (zero rows) on the query field and keeps values seen at least once,
   * up to limit, from response entries that pass the configured filters. A null pipeline adds no
   * pipeline filter.
   */
  def getFacetsFromCollection(zkConnect: String, collection: String, pipeline: String,
                              fq: List[String], limit: Int): List[String] = {
    val solrClient = SolrSupport.getCachedCloudClient(zkConnect)
    val resolvedColl = DatasetLoader.resolveCollection(Map(ConfigurationConstants.SOLR_COLLECTION_PARAM -> collection, ConfigurationConstants.SOLR_ZK_HOST_PARAM -> zkConnect))
    val solrQuery = new SolrQuery()
    // The resolved name goes into the collection parameter, while the request itself is still sent
    // to the name that was passed in.
    if(resolvedColl.isDefined) {
      solrQuery.set("collection", resolvedColl.get)
    } else {
      solrQuery.set("collection", collection)
    }
    solrQuery.setQuery("*:*")
    solrQuery.setFacet(true)
    solrQuery.setFacetLimit(limit)
    solrQuery.setFacetMinCount(1)
    solrQuery.addFacetField(SEARCH_LOGS_QUERY_FIELD_NAME)
    solrQuery.addFilterQuery(fq:_*)
    solrQuery.addFilterQuery(SEARCH_LOGS_FILTER_QUERY)
    // These two filters drop logged queries that are the literal strings *:* or *.
    solrQuery.addFilterQuery(s"-$SEARCH_LOGS_QUERY_FIELD_NAME:" + "\"*:*\"")
    solrQuery.addFilterQuery(s"-$SEARCH_LOGS_QUERY_FIELD_NAME:" + "\"*\"")
    solrQuery.setRows(0)
    if(pipeline != null) {
      solrQuery.addFilterQuery(s"${SEARCH_LOGS_PIPELINE_FIELD_NAME}:${pipeline}")
    }
    log.info(s"Getting facets from collection ${resolvedColl.getOrElse(collection)} using solr query ${solrQuery.toString}")
    val response = solrClient.query(collection, solrQuery)
    // A non-zero status fails the whole job instead of returning no queries.
    if (response.getStatus != 0) throw new Exception("Non zero status from Solr for " + solrQuery + ". Response: " + response.getResponse.toString)
    val facetResponse = response.getFacetField(SEARCH_LOGS_QUERY_FIELD_NAME)
    // No facet values means no search logs match, so the caller stops with zero counts.
    if(facetResponse.getValueCount == 0) {
      log.info(s"No facet values inside signals collection ${resolvedColl.getOrElse(collection)} for query $solrQuery. Run the job after collecting search logs. Response from Solr $response")
      return List.empty
    }
    // Values are returned in the order Solr lists them in the facet response.
    facetResponse.getValues.asScala.toList.map(_.getName)
  }

  /**
   * Loads the doc id list and join key of the response logs for one exact query value. Backslashes
   * are escaped before quotes: the other order would double the backslash added for each quote.
   * Example: a"b becomes a\"b inside the phrase query.
   */
  def getSearchLogsDataframeForQuery(query: String, sparkSession: SparkSession, pipeline: String, joinKey: String, collection: SolrCollection, addOpts: Map[String, String]): Option[DataFrame] = {
    val escapedQuery = query.replace("\\", "\\\\").replace("\"", "\\\"")
    val defaultOpts = mutable.Map(
      ConfigurationConstants.SOLR_ZK_HOST_PARAM -> collection.zkConnect,
      ConfigurationConstants.SOLR_COLLECTION_PARAM -> collection.collectionName,
      ConfigurationConstants.SOLR_QUERY_PARAM -> s"""${SEARCH_LOGS_QUERY_FIELD_NAME}:"${escapedQuery}"""",
      ConfigurationConstants.SOLR_FIELD_PARAM -> s"${SEARCH_LOGS_DOC_IDS_FIELD_NAME},${joinKey}",
      ConfigurationConstants.SOLR_FILTERS_PARAM -> SEARCH_LOGS_FILTER_QUERY
    )
    // With a pipeline, the filter is replaced by the response filter ANDed with the pipeline
    // clause, not added as a second filter.
    if(pipeline!= null) {
      defaultOpts.put(ConfigurationConstants.SOLR_FILTERS_PARAM, s"${SEARCH_LOGS_FILTER_QUERY} AND ${SEARCH_LOGS_PIPELINE_FIELD_NAME}:${pipeline}")
    }
    // Extra options from the config are merged into the defaults only when there are any.
    val options = if(addOpts.nonEmpty) addOpts ++: defaultOpts else defaultOpts
    val solrQuery = SolrRelation.buildQuery(new SolrConf(DatasetLoader.getTimePartitionOpts(options.toMap)))
    // Counts matches with the query built from the final options first, so an empty result gives
    // None without loading a DataFrame.
    val numDocs = SolrQuerySupport.getNumDocsFromSolr(solrQuery.get("collection"), collection.zkConnect, Some(solrQuery))
    if(numDocs > 0) {
      val df = DatasetLoader.SolrIOJobConfigLoader(sparkSession.read).loadData(options.toMap)
      // Both required columns must be present, because the join in runLoadSave and
      // getClickSkipValuesFromRow read them by name; if either is missing, require throws
      // IllegalArgumentException.
      require(df.schema.fieldNames.contains(SEARCH_LOGS_DOC_IDS_FIELD_NAME), s"Schema does not contain key ${SEARCH_LOGS_DOC_IDS_FIELD_NAME}.  Schema: " + df.schema.fieldNames.mkString(",")
        + ". Options passed to DF " + options)
      require(df.schema.fieldNames.contains(joinKey), s"Schema does not contain key $joinKey. Schema: " + df.schema.fieldNames.mkString(",")
        + ". Options passed to DF " + options)
      return Some(df)
    } else {
      log.debug(s"Zero docs found for Solr query $solrQuery")
    }
    None
  }

  /**
   * Loads click signals for one exact query value, with only doc_id and the join key. It escapes,
   * merges options, counts and checks the schema the same way getSearchLogsDataframeForQuery does,
   * but with a fixed type:click filter and no pipeline filter.
   */
  def getSignalsDataframeForQuery(query: String, sparkSession: SparkSession, collection: SolrCollection, joinKey: String, addOpts: Map[String, String]): Option[DataFrame] = {
    val escapedQuery = query.replace("\\", "\\\\").replace("\"", "\\\"")
    val defaultOpts = Map(
      ConfigurationConstants.SOLR_ZK_HOST_PARAM -> collection.zkConnect,
      ConfigurationConstants.SOLR_COLLECTION_PARAM -> collection.collectionName,
      ConfigurationConstants.SOLR_QUERY_PARAM -> s"""query:"${escapedQuery}"""",
      ConfigurationConstants.SOLR_FILTERS_PARAM -> s"type:click",
      ConfigurationConstants.SOLR_FIELD_PARAM -> s"doc_id,${joinKey}",
      ConfigurationConstants.COMMIT_WITHIN_MILLI_SECS -> "10000", ConfigurationConstants.FLATTEN_MULTIVALUED -> "false"
    )

    val options = if(addOpts.nonEmpty) addOpts ++: defaultOpts else defaultOpts
    val solrQuery = SolrRelation.buildQuery(new SolrConf(DatasetLoader.getTimePartitionOpts(options)))
    // Zero matching clicks gives None, which makes runLoadSave skip this query.
    val numDocs = SolrQuerySupport.getNumDocsFromSolr(solrQuery.get("collection"), collection.zkConnect, Some(solrQuery))
    if(numDocs > 0) {
      val df = DatasetLoader.SolrIOJobConfigLoader(sparkSession.read).loadData(options)
      require(df.schema.fieldNames.contains("doc_id"), s"Schema does not contain key doc_id.  Schema: " + df.schema.fieldNames.mkString(",")
        + ". Options passed to DF " + options)
      require(df.schema.fieldNames.contains(joinKey), s"Schema does not contain key $joinKey.  Schema: " + df.schema.fieldNames.mkString(",")
        + ". Options passed to DF " + options)
      return Some(df)
    } else {
      log.debug(s"Zero docs found for Solr query $solrQuery")
    }
    None
  }
}
