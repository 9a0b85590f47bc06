/*
 * Helpers for Spark query-rewrite jobs that read and write Solr collections through the "solr"
 * Spark data source. getOutputCollection names a staging collection from the input collection.
 * dedupeWithExisting reads rewrites of one type already stored there and hands them, with the new
 * rows, to consolidateDF, which keeps only new or changed rows. getReviewedDocsAndCounts uses
 * loadDataFrameFromSolr to fetch approved or denied docs with their count, or falls back to an
 * empty frame. publishAutoReviewedQueryRewrites asks a REST client to publish one rewrite type for
 * the app named by a staging collection.
 */
package com.ixsadex.utils

import com.ixsadex.spark.FusionClient
import com.ixsadex.spark.util.DatasetLoader.SolrIOJobConfigLoader
import com.ixsadex.spark.util.FusionUtil.getApiZKConnection
import com.ixsadex.spark.util.SolrQuerySupport.getNumDocsFromSolr
import com.ixsadex.spark.util.{ FusionUtil, SolrSupport }
import org.apache.solr.client.solrj.SolrQuery
import org.apache.spark.sql.functions.{ col, concat_ws, isnull, lit, udf, regexp_replace }
import org.apache.spark.sql.types.{ ArrayType, StringType, StructField, StructType }
import org.apache.spark.sql.{ DataFrame, Row, SparkSession }
import org.slf4j.{ Logger, LoggerFactory }
import com.ixsadex.apollo.common.error.RESTError
import com.ixsadex.apollo.client.resources.QueryRewriteClientResource

import java.util.UUID

class QueryRewriteJobsHelper

object QueryRewriteJobsHelper {

  private val log: Logger = LoggerFactory.getLogger(classOf[QueryRewriteJobsHelper])

  /**
   * Zero-argument UDF that yields a new random UUID string each time it is evaluated.
   */
  val uuidUDF = udf(() => UUID.randomUUID().toString)

  /**
   * A non-null, non-empty supplied output wins. Otherwise one signals suffix is stripped and
   * "_query_rewrite_staging" is appended, so "shop_signals", "shop_signals_aggr" and "shop" all
   * give "shop_query_rewrite_staging". suppliedInputCollection must be non-null when no output is
   * supplied.
   */
  def getOutputCollection(suppliedOutputCollection: String, suppliedInputCollection: String): String = {
    var outputCollection = ""
    if (suppliedOutputCollection != null && !suppliedOutputCollection.isEmpty) {
      outputCollection = suppliedOutputCollection
    } else {
      if (suppliedInputCollection.endsWith("_signals")) {
        val baseCollection = suppliedInputCollection.substring(0, suppliedInputCollection.length - "_signals".length)
        outputCollection = baseCollection + "_query_rewrite_staging"
      } else if (suppliedInputCollection.endsWith("_signals_aggr")) {
        val baseCollection = suppliedInputCollection.substring(0, suppliedInputCollection.length - "_signals_aggr".length)
        outputCollection = baseCollection + "_query_rewrite_staging"
      } else {
        outputCollection = suppliedInputCollection + "_query_rewrite_staging"
      }
    }
    outputCollection
  }

  def dedupeWithExisting(
      spark: SparkSession,
      outputCollection: String,
      outputCollZkHost: String,
      toSolr: DataFrame,
      rewriteType: String,
      outputField: String,
      deDupeFieldName: String = "surface_form"): DataFrame = {
    //reviewed synonyms (to not resubmit  them)
    val baseOpts = Map("collection" -> outputCollection, "zkhost" -> outputCollZkHost,
      "query" -> "*:*", "fields" -> s"id,$deDupeFieldName,review,updatedOn,deployed,$outputField",
      "filters" -> s"doc_type:query_rewrite,type:$rewriteType,$deDupeFieldName:[* TO *]")
    // Only "phrase" rewrites read with multivalued fields flattened.
    val augOpts =
      if ( rewriteType == "phrase") {
        baseOpts ++ Map("flatten_multivalued" -> "true")
      } else {
        baseOpts
      }
    val reviewedQuery = new SolrQuery(augOpts("query"))
    // The filters string is split on commas into separate filter queries, so no single filter may
    // contain a comma.
    reviewedQuery.addFilterQuery(augOpts("filters").split(","): _*)
    // Commits first so that the count below includes documents indexed just before.
    SolrSupport.getCachedCloudClient(outputCollZkHost).commit(outputCollection)
    val numDocs = getNumDocsFromSolr(outputCollection, outputCollZkHost, Some(reviewedQuery))
    // When nothing matches, the Solr read and join are skipped and toSolr is returned unchanged.
    val toSolrDeDupe = if (numDocs > 0) {
      val reviewed = spark.read.format("solr").options(augOpts).load
      consolidateDF(reviewed, toSolr, deDupeFieldName, outputField)
    } else {
      toSolr
    }
    toSolrDeDupe
  }

  def consolidateDF(
      reviewed: DataFrame,
      toSolr: DataFrame,
      deDupeFieldName: String,
      outputField: String): DataFrame = {
    // Existing columns are renamed so they do not clash with toSolr's columns after the join. The
    // regex strips surrounding double quotes, so a stored "\"red shoes\"" compares as red shoes.
    val alreadyReviewed = reviewed.withColumnRenamed("id", "right_id")
      .withColumnRenamed(deDupeFieldName, "existing_id")
      .withColumnRenamed("review", "reviewed")
      .withColumnRenamed("deployed", "deployed_existing")
      .withColumnRenamed(outputField, "output_existing_temp")
      .withColumn("output_existing", regexp_replace(col("output_existing_temp"), "\"(.*)\"", "$1"))
      .drop("review")
      .drop("output_existing_temp")
    // The left join keeps every new row; rows without a stored match get null in all renamed
    // columns.
    val deDupedNonExplode = toSolr.join(alreadyReviewed,
      toSolr(deDupeFieldName) === alreadyReviewed("existing_id"), "left")
    // A string-array output is joined with spaces so it can be compared with the stored string,
    // e.g. ["red","shoes"] becomes "red shoes".
    val deDuped = if (deDupedNonExplode.schema(outputField).dataType == ArrayType(StringType, true)) {
      deDupedNonExplode.withColumnRenamed(outputField, "output_exploded")
        .withColumn(outputField, concat_ws(" ", col("output_exploded")))
        .drop("output_exploded")

    } else {
      deDupedNonExplode
    }
    // A row survives if nothing was stored for it, or if its own review is "pending" or "auto" and
    // its output differs from the stored one. The helper columns are then dropped.
    deDuped.filter(isnull(col("reviewed")) ||
      ((col("review") === lit("pending") || col("review") === lit("auto")) && col(outputField) =!= col("output_existing")))
      .drop("existing_id", "reviewed", "right_id", "deployed_existing", "output_existing")
  }

  def getReviewedDocsAndCounts(
      outputCollection: String,
      sourceField: String,
      targetField: String,
      jobType: String,
      spark: SparkSession): (DataFrame, Long) = {
    // Only staging collections are queried. Otherwise, or when the read lacks sourceField, the
    // method returns an empty frame with one nullable string column named targetField and a count
    // of 0.
    if (outputCollection != null && outputCollection.endsWith("_query_rewrite_staging")) {
      val (alreadyProcessedDocs, zkConnectStringR) =
      // Reads only sourceField, for documents whose review is approved or denied and whose type is
      // jobType.
      loadDataFrameFromSolr(spark, outputCollection, sourceField, "review:(approved OR denied)", "type:" + jobType)
      val alreadyProcessedDocsCount =
        getNumDocsFromSolr(outputCollection, zkConnectStringR,
          Some(new SolrQuery("review:(approved OR denied)").addFilterQuery("type:" + jobType)))
      log.info(s"got reviewed documents from $outputCollection: $alreadyProcessedDocsCount")
      if (alreadyProcessedDocs.columns.contains(sourceField)) {
        // sourceField is renamed so the caller sees it under targetField.
        return (alreadyProcessedDocs.withColumnRenamed(sourceField, targetField), alreadyProcessedDocsCount)
      }
    }
    val field = StructField(targetField, StringType, nullable = true)
    val schema = StructType(field :: Nil)

    (spark.createDataFrame(spark.sparkContext.emptyRDD[Row], schema), 0L)
  }

  // loads a collection from Solr and also returns the zkhost it was read from
  def loadDataFrameFromSolr(
      spark: SparkSession,
      collection: String,
      fieldName: String,
      query: String,
      filters: String = ""): (DataFrame, String) = {
    // The ZooKeeper host is resolved for each collection through the API connection and returned
    // with the data.
    val zkConnectString = FusionUtil.getZkHost(collection, getApiZKConnection)
    log.info(s"Read zkConnectString: $zkConnectString")
    val readOpts = Map("zkhost" -> zkConnectString, "collection" -> collection,
      "query" -> query, "fields" -> fieldName, "filters" -> filters)
    log.info(s"Read options: $readOpts")
    (spark.read.loadData(readOpts), zkConnectString)
  }

  /**
   * Ensures the list holds vectorizeField and id. With vectorizeField "text", null or empty gives
   * "text,id", and "title" gives "title,text,id". Tokens are trimmed for the check, but the
   * returned string keeps its original spacing.
   */
  def inferSourceFields(receivedValue: String, vectorizeField: String): String = {
    var sourceFields = receivedValue
    log.info(s"read value of sourceFields from config: $sourceFields")
    if (sourceFields == null || sourceFields.isEmpty) {
      log.info("sourceFields was null and/or empty. Manually inserting values into it.")
      sourceFields = vectorizeField + ",id"
    }
    val tokens = sourceFields.split(",").toList.map(_.trim)
    if (!tokens.contains(vectorizeField)) {
      log.info(s"tokens did not contain $vectorizeField. Manually adding it.")
      sourceFields = sourceFields + "," + vectorizeField
    }
    if (!tokens.contains("id")) {
      log.info("tokens did not contain id. Manually adding it.")
      sourceFields = sourceFields + ",id"
    }
    log.info("inferred value of sourceFields for consumption: " + sourceFields)
    sourceFields
  }

  def publishAutoReviewedQueryRewrites(zkConnection: com.ixsadex.spark.ZKConnection, queryRewriteType: String, stagingCollection: String): Unit = {
    if (stagingCollection.endsWith("_query_rewrite_staging")) {
      try {
        // The app id is the collection name without the suffix, e.g. "shop_query_rewrite_staging"
        // gives "shop".
        val appId = stagingCollection.substring(0, stagingCollection.length() - "_query_rewrite_staging".length())
        val queryRewriteClientResource = FusionClient.clientFor(zkConnection, classOf[QueryRewriteClientResource])
        queryRewriteClientResource.publishType(appId, UUID.randomUUID().toString, queryRewriteType)
      } catch {
        // Failures are only logged as warnings and never rethrown, so the job carries on when
        // publishing fails.
        case re: RESTError => log.warn(s"Failed to publish auto reviewed $queryRewriteType docs due to: ${re.getMessage}")
        case e: Exception => log.warn(s"Failed to publish auto reviewed $queryRewriteType docs due to: $e")
      }
    }
  }

}
