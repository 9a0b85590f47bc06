package com.ixsadex.spark.sql

import com.ixsadex.spark.ml.recommenders.SolrCollection
import com.ixsadex.spark.util.{Constants, SolrQuerySupport, SolrSupport}
import com.ixsadex.spark.{LazyLogging, SolrConf, SolrRelation}
import org.apache.commons.configuration.Configuration
import org.apache.solr.client.solrj.SolrQuery
import org.apache.solr.common.util.NamedList
import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeReference, Expression}
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Row, SparkSession, functions}

import scala.collection.JavaConverters._
import scala.collection.mutable.ListBuffer

/** Row-level authorization for one user and collection: whether access is allowed, and the filter to apply. */
case class AuthzFilter(isValid: Boolean, fq: Option[String])

/**
 * What the Solr push-down queries need from the SQL engine: building and running Solr queries as
 * data frames, counts and cardinalities, the engine's configuration, the SQL statement being
 * executed and the row-level authorization filters.
 */
trait SolrDataFrameProvider extends LazyLogging {

  def sparkSession: SparkSession

  def getConfiguration(): Configuration

  /** The authorization filter of the current user for the collection (or its alias). */
  def getAuthzFilter(zkhost: String, collection: String, collectionAlias: Option[String]): AuthzFilter

  private val currentSql = new InheritableThreadLocal[String]()
  private val handleUnlimitedSelect = new InheritableThreadLocal[Integer]()

  def getCurrentSql(): Option[String] = Option(currentSql.get())

  def setCurrentSql(sql: String): Unit = currentSql.set(sql)

  def getHandleUnlimitedSelect(): Option[Int] = Option(handleUnlimitedSelect.get()).map(_.intValue)

  def setHandleUnlimitedSelect(value: Int): Unit = handleUnlimitedSelect.set(value)

  def emptyDataFrame: DataFrame = sparkSession.emptyDataFrame

  /** The relation's query, restricted by the current user's authorization filter. */
  def buildQuery(solrConf: SolrConf): SolrQuery = {
    val query = SolrRelation.buildQuery(solrConf)
    for (zk <- solrConf.getZkHost; coll <- solrConf.getCollection) {
      val authz = getAuthzFilter(zk, coll, solrConf.getCollectionAlias)
      if (!authz.isValid) query.addFilterQuery("-*:*")
      else authz.fq.foreach(fq => query.addFilterQuery(fq))
    }
    query
  }

  /** Reads the "solr" data source with the given options, keeping at most limit rows. */
  def querySolr[T](opts: Map[String, String], limit: Option[T] = None): Option[DataFrame] = {
    val df = sparkSession.read.format(Constants.SOLR_FORMAT).options(opts).load()
    Some(limit.map(l => df.limit(l.toString.toInt)).getOrElse(df))
  }

  /** Docs matching the query, or None if Solr could not be asked. */
  def numFound(zkhost: String, collection: String, solrQuery: SolrQuery, collectionAlias: Option[String]): Option[Long] = {
    try {
      Some(SolrQuerySupport.getNumDocsFromSolr(collection, zkhost, Some(solrQuery)))
    } catch {
      case e: Exception =>
        logger.warn(s"Failed to get numFound for $solrQuery on $collection (alias $collectionAlias) due to: $e")
        None
    }
  }

  /** A one-row frame holding the count under each of the aliases. */
  def countDocs(zkhost: String, collection: String, solrQuery: SolrQuery, aliases: Seq[String], collectionAlias: Option[String]): Option[DataFrame] = {
    numFound(zkhost, collection, solrQuery, collectionAlias).map(count => {
      val schema = StructType(aliases.map(a => StructField(a, LongType, nullable = false)))
      sparkSession.createDataFrame(sparkSession.sparkContext.parallelize(Seq(Row.fromSeq(aliases.map(_ => count))), 1), schema)
    })
  }

  /** The frame's columns in the order and with the types of the plan's output. */
  def selectOutputColumns(df: DataFrame, output: Seq[Attribute]): DataFrame = {
    val present = df.columns.toSet
    df.select(output.map(a =>
      if (present.contains(a.name)) df.col(a.name).cast(a.dataType).as(a.name)
      else functions.lit(null).cast(a.dataType).as(a.name)): _*)
  }

  /** The fl entries of the query as alias -> Solr field (a field without alias maps to itself). */
  def queryFieldMap(solrQuery: SolrQuery): Map[String, String] = {
    Option(solrQuery.getFields).map(fl => com.ixsadex.spark.util.SolrRelationUtil.parseQueryFields(fl.split(","))
      .map(f => f.alias.getOrElse(f.name) -> f.name).toMap).getOrElse(Map.empty)
  }

  def numShards(zkhost: String, collection: String): Option[Int] = {
    try {
      val state = SolrSupport.getCachedCloudClient(zkhost).getZkStateReader.getClusterState
      val colls = collection.split(",").map(_.trim).filter(_.nonEmpty)
      Some(colls.map(c => state.getCollection(c).getActiveSlices.size).sum)
    } catch {
      case e: Exception =>
        logger.warn(s"Failed to get the shards of $collection due to: $e")
        None
    }
  }

  /** The collection that parallel() workers run on and their number (one per shard). */
  def getParallelWorker(zkhost: String, collection: String): (SolrCollection, Int) = {
    val workerCollection = collection.split(",").head.trim.stripPrefix("\"")
    val workers = getConfiguration().getInt("fusion.sql.parallel.workers", numShards(zkhost, workerCollection).getOrElse(1))
    (SolrCollection(zkhost, workerCollection), math.max(1, workers))
  }

  /** The largest value of the field in the collection, as Solr formats it (dates in ISO-8601). */
  def getMaxValue(zkhost: String, collection: String, field: String): Option[String] = {
    try {
      val query = new SolrQuery("*:*")
      query.setRows(1)
      query.setFields(field)
      query.addFilterQuery(s"$field:[* TO *]")
      query.setSort(field, SolrQuery.ORDER.desc)
      val docs = SolrSupport.getCachedCloudClient(zkhost).query(collection, query).getResults
      if (docs.isEmpty) None
      else Option(docs.get(0).getFirstValue(field)).map {
        case d: java.util.Date => d.toInstant.toString
        case v => v.toString
      }
    } catch {
      case e: Exception =>
        logger.warn(s"Failed to get max value of $field in $collection due to: $e")
        None
    }
  }

  /**
   * Estimated number of distinct values of each grouping field (HyperLogLog through the JSON
   * facet API), keyed by field name; with a single grouping field it is also given under
   * groupByUniqKey. An extra filter query may narrow the docs counted.
   */
  def getCardinality(solrRel: SolrRelation, solrQuery: SolrQuery, hll: Float, groupByUniqKey: String,
                     groupingExpressions: Seq[Expression], filter: Option[String]): Map[String, Long] = {
    val fields = groupingExpressions.collect { case a: AttributeReference => a.name }.distinct
    if (fields.isEmpty) return Map.empty
    val query = solrQuery.getCopy
    query.setRows(0)
    query.remove("sort")
    filter.foreach(fq => query.addFilterQuery(fq))
    query.set("json.facet", fields.map(f => s""""$f":"hll($f)"""").mkString("{", ",", "}"))
    val rsp = SolrSupport.getCachedCloudClient(solrRel.zkHost).query(solrRel.collection, query)
    val facets = rsp.getResponse.get("facets").asInstanceOf[NamedList[AnyRef]]
    val counts = fields.flatMap(f => Option(facets).flatMap(nl => Option(nl.get(f))).map(v => f -> v.asInstanceOf[Number].longValue)).toMap
    if (fields.size == 1) counts ++ counts.get(fields.head).map(c => groupByUniqKey -> c) else counts
  }

  /**
   * Runs a JSON facet query and flattens its buckets into rows: each terms facet gives a column
   * with its bucket value and a "<facet>_count" column with the bucket count, each metric a column
   * of its own; the top-level count is the "count" column.
   */
  def executeJsonFacetQuery(facetQuery: String, solrConf: SolrConf, solrQuery: SolrQuery, solrVersion: String): DataFrame = {
    val query = solrQuery.getCopy
    query.setRows(0)
    query.remove("sort")
    query.set("json.facet", facetQuery)
    val zkhost = solrConf.getZkHost.get
    val collection = solrConf.getCollection.get
    val rsp = SolrSupport.getCachedCloudClient(zkhost).query(collection, query)
    val facets = rsp.getResponse.get("facets").asInstanceOf[NamedList[AnyRef]]
    val rows = ListBuffer[Map[String, Any]]()
    if (facets != null) flattenFacets(facets, Map.empty, rows, topLevel = true)
    val columns = rows.flatMap(_.keys).distinct
    val schema = StructType(columns.map(c => StructField(c, rows.flatMap(_.get(c)).find(_ != null).map(sparkTypeOf).getOrElse(StringType), nullable = true)))
    val data = rows.map(r => Row.fromSeq(schema.fields.map(f => r.get(f.name).map(v => convert(v, f.dataType)).orNull)))
    sparkSession.createDataFrame(sparkSession.sparkContext.parallelize(data, 1), schema)
  }

  private def flattenFacets(nl: NamedList[AnyRef], parent: Map[String, Any], rows: ListBuffer[Map[String, Any]], topLevel: Boolean): Unit = {
    var values = parent
    val bucketFacets = ListBuffer[(String, java.util.List[NamedList[AnyRef]])]()
    nl.asScala.foreach(e => {
      val name = e.getKey
      e.getValue match {
        case sub: NamedList[_] if sub.get("buckets") != null =>
          bucketFacets += ((name, sub.get("buckets").asInstanceOf[java.util.List[NamedList[AnyRef]]]))
        case _: NamedList[_] => // a query/stat facet without buckets is not flattened
        case v if name == "count" => if (topLevel) values += ("count" -> v)
        case v if name != "val" => values += (name -> v)
        case _ =>
      }
    })
    if (bucketFacets.isEmpty) {
      rows += values
    } else {
      bucketFacets.foreach { case (name, buckets) =>
        buckets.asScala.foreach(bucket =>
          flattenFacets(bucket, values ++ Map(name -> bucket.get("val"), s"${name}_count" -> bucket.get("count")), rows, topLevel = false))
      }
    }
  }

  private def sparkTypeOf(v: Any): DataType = v match {
    case _: java.lang.Integer | _: java.lang.Long => LongType
    case _: java.lang.Float | _: java.lang.Double => DoubleType
    case _: java.lang.Boolean => BooleanType
    case _: java.util.Date => TimestampType
    case _ => StringType
  }

  private def convert(v: Any, dt: DataType): Any = (v, dt) match {
    case (n: Number, LongType) => n.longValue
    case (n: Number, DoubleType) => n.doubleValue
    case (d: java.util.Date, TimestampType) => new java.sql.Timestamp(d.getTime)
    case (x, StringType) => String.valueOf(x)
    case (x, _) => x
  }

  /** Renames result columns after the alias map (column -> alias); None when the frame has no columns. */
  def validateJsonFacetResults(df: DataFrame, aliasMap: Map[String, String]): Option[DataFrame] = {
    if (df.columns.isEmpty) return None
    var renamed = df
    aliasMap.foreach { case (column, alias) =>
      if (renamed.columns.contains(column) && !renamed.columns.contains(alias)) renamed = renamed.withColumnRenamed(column, alias)
    }
    Some(renamed)
  }
}
