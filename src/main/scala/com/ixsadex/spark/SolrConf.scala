package com.ixsadex.spark

import com.ixsadex.spark.util.ConfigurationConstants._
import org.apache.solr.common.params.ModifiableSolrParams

/**
 * Typed view over the options of a "solr" data source (see ConfigurationConstants for the names).
 */
class SolrConf(val parameters: Map[String, String]) extends Serializable {

  require(parameters != null, "parameters can not be null")

  // a job config passes its unset settings (null) as options too: they count as not given
  private def opt(name: String): Option[String] = parameters.get(name).flatMap(Option(_)).map(_.trim).filter(_.nonEmpty)

  def getZkHost: Option[String] = opt(SOLR_ZK_HOST_PARAM)
  def getCollection: Option[String] = opt(SOLR_COLLECTION_PARAM)
  def getCollectionAlias: Option[String] = opt(COLLECTION_ALIAS)
  def getQuery: Option[String] = opt(SOLR_QUERY_PARAM)
  def getStreamingExpr: Option[String] = opt(SOLR_STREAMING_EXPR)
  def getSqlStmt: Option[String] = opt(SOLR_SQL_STMT)
  def getRequestHandler: Option[String] = opt(REQUEST_HANDLER)
  def getSort: Option[String] = opt(SOLR_SORT_PARAM)
  def getRows: Option[Int] = opt(SOLR_ROWS_PARAM).map(_.toInt)
  def getMaxRows: Option[Int] = opt(MAX_ROWS).map(_.toInt)
  def getSplitsPerShard: Option[Int] = opt(SOLR_SPLITS_PER_SHARD_PARAM).map(_.toInt)
  def getBatchSize: Option[Int] = opt(BATCH_SIZE).map(_.toInt)
  def getCommitWithin: Option[Int] = opt(COMMIT_WITHIN_MILLI_SECS).map(_.toInt)
  def getAccumulatorName: Option[String] = opt(ACCUMULATOR_NAME)
  def getSampleSeed: Option[Int] = opt(SAMPLE_SEED).map(_.toInt)
  def getSamplePct: Option[Float] = opt(SAMPLE_PCT).map(_.toFloat)
  def flattenMultivalued: Option[Boolean] = opt(FLATTEN_MULTIVALUED).map(_.toBoolean)

  def partitionBy: Option[String] = opt(PARTITION_BY)
  def getTimePeriod: Option[String] = opt(TIME_PERIOD)
  def getDateTimePattern: Option[String] = opt(DATETIME_PATTERN)
  def getTimestampFieldName: Option[String] = opt(TIMESTAMP_FIELD_NAME)
  def getTimeZoneId: Option[String] = opt(TIMEZONE_ID)
  def getMaxActivePartitions: Option[Int] = opt(MAX_ACTIVE_PARTITIONS).map(_.toInt)

  /** Comma-separated field list; entries may carry an alias ("alias:field"). */
  def getFields: Array[String] = opt(SOLR_FIELD_PARAM).map(_.split(",").map(_.trim).filter(_.nonEmpty)).getOrElse(Array.empty)

  def getExcludeFields: Set[String] = opt(EXCLUDE_FIELDS).map(_.split(",").map(_.trim).filter(_.nonEmpty).toSet).getOrElse(Set.empty)

  /** Filter queries, comma-separated; an "fq=" prefix on an entry is dropped. */
  def getFilters: List[String] =
    opt(SOLR_FILTERS_PARAM).map(SolrConf.splitFilters).getOrElse(Nil).map(f => if (f.startsWith("fq=")) f.substring(3) else f)

  /** Extra Solr request parameters given as "k1=v1&k2=v2". */
  def getArbitrarySolrParams: ModifiableSolrParams = {
    val params = new ModifiableSolrParams()
    opt(ARBITRARY_PARAMS_STRING).foreach(s => s.split("&").map(_.trim).filter(_.nonEmpty).foreach(kv => {
      val at = kv.indexOf('=')
      if (at > 0) params.add(kv.substring(0, at).trim, kv.substring(at + 1).trim)
    }))
    params
  }

  /** Options this class has no typed getter for (e.g. "optimized" or "domain_join_key"). */
  def getExtraOptions: Map[String, String] = parameters -- SolrConf.knownOptions

  override def toString: String = s"SolrConf(${parameters.mkString(", ")})"
}

object SolrConf {
  val knownOptions: Set[String] = Set(SOLR_ZK_HOST_PARAM, SOLR_COLLECTION_PARAM, COLLECTION_ALIAS, SOLR_QUERY_PARAM,
    SOLR_FIELD_PARAM, SOLR_FILTERS_PARAM, SOLR_SORT_PARAM, SOLR_ROWS_PARAM, MAX_ROWS, SOLR_SPLITS_PER_SHARD_PARAM,
    SOLR_STREAMING_EXPR, SOLR_SQL_STMT, REQUEST_HANDLER, ARBITRARY_PARAMS_STRING, FLATTEN_MULTIVALUED, EXCLUDE_FIELDS,
    COMMIT_WITHIN_MILLI_SECS, BATCH_SIZE, ACCUMULATOR_NAME, SAMPLE_SEED, SAMPLE_PCT, PARTITION_BY, TIME_PERIOD,
    DATETIME_PATTERN, TIMESTAMP_FIELD_NAME, TIMEZONE_ID, MAX_ACTIVE_PARTITIONS)

  /** Splits on commas that are outside quotes, brackets and parentheses, so "f:[1 TO 2],g:(a,b)" gives two filters. */
  def splitFilters(s: String): List[String] = {
    val out = scala.collection.mutable.ListBuffer[String]()
    val cur = new StringBuilder
    var depth = 0
    var quoted = false
    s.foreach { c =>
      c match {
        case '"' => quoted = !quoted; cur += c
        case '(' | '[' | '{' if !quoted => depth += 1; cur += c
        case ')' | ']' | '}' if !quoted => depth -= 1; cur += c
        case ',' if !quoted && depth <= 0 => out += cur.toString.trim; cur.clear()
        case _ => cur += c
      }
    }
    out += cur.toString.trim
    out.filter(_.nonEmpty).toList
  }
}
