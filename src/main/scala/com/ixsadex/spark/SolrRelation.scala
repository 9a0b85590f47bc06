package com.ixsadex.spark

import com.ixsadex.spark.rdd.{SolrRDD, SolrStreamRDD}
import com.ixsadex.spark.util.ConfigurationConstants._
import com.ixsadex.spark.util.SolrRelationUtil._
import com.ixsadex.spark.util._
import org.apache.solr.client.solrj.SolrQuery
import org.apache.solr.client.solrj.SolrQuery.SortClause
import org.apache.solr.client.solrj.request.schema.SchemaRequest
import org.apache.solr.common.{SolrDocument, SolrInputDocument}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.sources._
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Row, SQLContext}

import scala.collection.JavaConverters._

/**
 * A Solr collection as a Spark SQL relation (the "solr" data source). Reading runs the options'
 * query (or streaming expression, or SQL statement) against the collection; writing indexes
 * rows as documents.
 */
class SolrRelation(val parameters: Map[String, String], @transient val sqlContext: SQLContext)
  extends BaseRelation with TableScan with PrunedFilteredScan with InsertableRelation with Serializable with LazyLogging {

  val conf: SolrConf = new SolrConf(parameters)

  val zkHost: String = conf.getZkHost.getOrElse(throw new IllegalArgumentException(s"Option '$SOLR_ZK_HOST_PARAM' is required"))
  val collection: String = conf.getCollection.getOrElse(throw new IllegalArgumentException(s"Option '$SOLR_COLLECTION_PARAM' is required"))

  /** Set by the push-down strategy once a plan over this relation has been optimized. */
  @volatile var optimizedPlan: Boolean = false

  @transient lazy val solrVersion: String = SolrSupport.getSolrVersion(zkHost)

  /** The fields the options ask for, if any. */
  val userRequestedFields: Option[Array[QueryField]] =
    if (conf.getFields.nonEmpty) Some(parseQueryFields(conf.getFields)) else None

  private def flatten: Boolean = conf.flattenMultivalued.getOrElse(false)

  override lazy val schema: StructType = {
    if (conf.getStreamingExpr.isDefined || conf.getSqlStmt.isDefined) {
      parameters.get("expr_schema").orElse(parameters.get(SCHEMA)).map(parseSchemaExprSchema).getOrElse(inferStreamSchema())
    } else {
      solrSchema()
    }
  }

  private def solrSchema(): StructType = {
    val cloudClient = SolrSupport.getCachedCloudClient(zkHost)
    val firstCollection = collection.split(",").head.trim
    val requested = userRequestedFields.getOrElse(Array.empty[QueryField])
    val plainFields = requested.filter(f => f.funcReturnType.isEmpty && !f.name.contains("(") && f.name != "score").map(_.name).toSet
    // Without requested fields, the fields in the index (including those of dynamic fields) are listed with Luke.
    val fieldsToLookUp = if (requested.isEmpty) SolrRelation.indexedFieldNames(zkHost, firstCollection) else plainFields
    val metas = SolrQuerySupport.getFieldTypes(fieldsToLookUp, null, cloudClient, firstCollection, skipFieldCheck = requested.isEmpty)
    if (requested.isEmpty) {
      val excluded = conf.getExcludeFields
      StructType(metas.toSeq.sortBy(_._1)
        .filter { case (name, meta) => !excluded.contains(name) && (meta.isStored.getOrElse(true) || meta.isDocValues.getOrElse(false)) }
        .map { case (name, meta) => StructField(name, sparkType(meta, flatten), nullable = true) })
    } else {
      StructType(requested.map(f => {
        val dataType = f.funcReturnType.getOrElse(
          if (f.name == "score") DoubleType
          else metas.get(f.name).map(m => sparkType(m, flatten)).getOrElse(StringType))
        StructField(f.alias.getOrElse(f.name), dataType, nullable = true)
      }))
    }
  }

  private def inferStreamSchema(): StructType = {
    val first = new SolrStreamRDD(sqlContext.sparkContext, zkHost, collection, streamParams()).take(1)
    if (first.isEmpty) return StructType(Nil)
    StructType(first.head.asScala.toSeq.map { case (k, v) =>
      val dt = v match {
        case _: java.lang.Integer | _: java.lang.Long => LongType
        case _: java.lang.Float | _: java.lang.Double => DoubleType
        case _: java.lang.Boolean => BooleanType
        case _: java.util.Date => TimestampType
        case _: java.util.Collection[_] => ArrayType(StringType)
        case _ => StringType
      }
      StructField(String.valueOf(k), dt, nullable = true)
    })
  }

  private def streamParams(): Map[String, String] = conf.getStreamingExpr match {
    case Some(expr) => Map("qt" -> "/stream", "expr" -> expr)
    case None => Map("qt" -> "/sql", "stmt" -> conf.getSqlStmt.get, "aggregationMode" -> "facet") ++
      conf.getArbitrarySolrParams.getParameterNames.asScala.map(n => n -> conf.getArbitrarySolrParams.get(n)).toMap
  }

  override def buildScan(): RDD[Row] = buildScan(schema.fieldNames, Array.empty)

  override def buildScan(requiredColumns: Array[String], filters: Array[Filter]): RDD[Row] = {
    val fields = if (requiredColumns.isEmpty) schema.fieldNames else requiredColumns
    val outSchema = StructType(fields.map(f => schema(f)))
    val rows = if (conf.getStreamingExpr.isDefined || conf.getSqlStmt.isDefined) {
      val schemaCopy = outSchema
      new SolrStreamRDD(sqlContext.sparkContext, zkHost, collection, streamParams()).map(tuple =>
        Row.fromSeq(schemaCopy.fields.map(f => processFieldValue(tuple.get(f.name), f.dataType, true))))
    } else {
      val query = SolrRelation.buildQuery(conf)
      val aliases = userRequestedFields.getOrElse(Array.empty).map(f => f.alias.getOrElse(f.name) -> f).toMap
      query.setFields(fields.map(f => aliases.get(f).map(_.fl).getOrElse(f)): _*)
      filters.flatMap(SolrRelation.filterToSolr(_, aliases.mapValues(_.name).toMap)).foreach(fq => query.addFilterQuery(fq))
      val docs: RDD[SolrDocument] = conf.getMaxRows match {
        case Some(maxRows) =>
          query.setRows(maxRows)
          query.set("collection", collection)
          val results = SolrSupport.getCachedCloudClient(zkHost).query(query).getResults
          sqlContext.sparkContext.parallelize(results.asScala.toSeq, 1)
        case None =>
          val splitField = conf.getSplitsPerShard.filter(_ > 1).map(_ => parameters.getOrElse("split_field", "_version_"))
          new SolrRDD(sqlContext.sparkContext, zkHost, collection, query, splitField, conf.getSplitsPerShard.getOrElse(1))
      }
      val flat = flatten
      val schemaCopy = outSchema
      docs.map(doc => Row.fromSeq(schemaCopy.fields.map(f => processFieldValue(doc.getFieldValue(f.name), f.dataType, flat))))
    }
    val sampled = conf.getSamplePct.filter(p => p > 0 && p < 1)
      .map(pct => rows.sample(withReplacement = false, pct, conf.getSampleSeed.getOrElse(5150).toLong)).getOrElse(rows)
    conf.getAccumulatorName match {
      case Some(name) =>
        val acc = SolrRelation.registerAccumulator(sqlContext, name)
        sampled.map(r => { acc.add(1L); r })
      case None => sampled
    }
  }

  /** Indexes the rows; with overwrite, the collection's docs are deleted first. */
  override def insert(data: DataFrame, overwrite: Boolean): Unit = {
    val client = SolrSupport.getCachedCloudClient(zkHost)
    if (overwrite) {
      client.deleteByQuery(collection, "*:*")
      client.commit(collection)
    }
    SolrRelation.addNewFieldsToSolrIfNeeded(data.schema, zkHost, collection, solrVersion)
    val dfSchema = data.schema
    // rows without the collection's uniqueKey (e.g. the groups of an aggregation) get a random one
    val uniqueKey = SolrQuerySupport.getUniqueKey(zkHost, collection)
    val newKey = !dfSchema.fieldNames.contains(uniqueKey)
    val docs = data.rdd.map(row => {
      val doc = SolrRelation.rowToDoc(row, dfSchema)
      if (newKey) doc.setField(uniqueKey, java.util.UUID.randomUUID().toString)
      doc
    })
    val acc = conf.getAccumulatorName.map(name => SolrRelation.registerAccumulator(data.sqlContext, name))
    SolrSupport.indexDocs(zkHost, collection, conf.getBatchSize.getOrElse(500), docs,
      conf.getCommitWithin.orElse(Some(1000)), acc)
  }

  override def toString: String = s"SolrRelation(${parameters.mkString(", ")})"
}

object SolrRelation {

  /** The SolrQuery that the options of a relation describe. */
  def buildQuery(conf: SolrConf): SolrQuery = {
    val query = new SolrQuery(conf.getQuery.getOrElse("*:*"))
    query.add(conf.getArbitrarySolrParams)
    if (conf.getFields.nonEmpty) query.setFields(conf.getFields: _*)
    conf.getFilters.foreach(fq => query.addFilterQuery(fq))
    conf.getSort.foreach(s => query.setSorts(parseSortParamFromString(s).asJava))
    conf.getRows.foreach(r => query.setRows(r))
    conf.getRequestHandler.foreach(h => query.setRequestHandler(h))
    conf.getCollection.foreach(c => query.set("collection", c))
    query
  }

  /** Names of the fields the collection's index holds, as Luke reports them for each of its shards (Luke is not distributed). */
  def indexedFieldNames(zkHost: String, collection: String): Set[String] = {
    val cloud = SolrSupport.getCachedCloudClient(zkHost)
    val slices = cloud.getClusterStateProvider.resolveAlias(collection).asScala
      .flatMap(c => cloud.getZkStateReader.getClusterState.getCollection(c).getActiveSlices.asScala)
    slices.flatMap { slice =>
      val replica = Option(slice.getLeader).getOrElse(slice.getReplicas.iterator().next())
      val shard = new org.apache.solr.client.solrj.impl.HttpSolrClient.Builder(replica.getCoreUrl).withHttpClient(cloud.getHttpClient).build()
      try {
        val luke = new org.apache.solr.client.solrj.request.LukeRequest()
        luke.setNumTerms(0)
        luke.process(shard).getFieldInfo.keySet().asScala
      } finally shard.close()
    }.toSet
  }

  /** Parses "f1 asc, f2 desc" (a field without a direction sorts ascending). */
  def parseSortParamFromString(sortParam: String): List[SortClause] =
    sortParam.split(",").map(_.trim).filter(_.nonEmpty).map(clause => {
      val parts = clause.split("\\s+")
      val order = if (parts.length > 1 && parts(1).equalsIgnoreCase("desc")) SolrQuery.ORDER.desc else SolrQuery.ORDER.asc
      new SortClause(parts(0), order)
    }).toList

  /** Translates a Spark source filter to a Solr filter query, if it can. */
  def filterToSolr(filter: Filter, aliases: Map[String, String]): Option[String] = {
    def f(attr: String) = aliases.getOrElse(attr, attr)
    def v(value: Any) = value match {
      case t: java.sql.Timestamp => "\"" + t.toInstant.toString + "\""
      case d: java.sql.Date => "\"" + d.toLocalDate.atStartOfDay(java.time.ZoneOffset.UTC).toInstant.toString + "\""
      case s: String => "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
      case other => String.valueOf(other)
    }
    filter match {
      case EqualTo(a, value) => Some(s"${f(a)}:${v(value)}")
      case EqualNullSafe(a, value) if value != null => Some(s"${f(a)}:${v(value)}")
      case GreaterThan(a, value) => Some(s"${f(a)}:{${v(value)} TO *]")
      case GreaterThanOrEqual(a, value) => Some(s"${f(a)}:[${v(value)} TO *]")
      case LessThan(a, value) => Some(s"${f(a)}:[* TO ${v(value)}}")
      case LessThanOrEqual(a, value) => Some(s"${f(a)}:[* TO ${v(value)}]")
      case In(a, values) if values.nonEmpty => Some(s"${f(a)}:(${values.map(v).mkString(" OR ")})")
      case IsNotNull(a) => Some(s"${f(a)}:[* TO *]")
      case IsNull(a) => Some(s"(*:* -${f(a)}:[* TO *])")
      case StringStartsWith(a, value) => Some(s"${f(a)}:${org.apache.solr.client.solrj.util.ClientUtils.escapeQueryChars(value)}*")
      case StringEndsWith(a, value) => Some(s"${f(a)}:*${org.apache.solr.client.solrj.util.ClientUtils.escapeQueryChars(value)}")
      case StringContains(a, value) => Some(s"${f(a)}:*${org.apache.solr.client.solrj.util.ClientUtils.escapeQueryChars(value)}*")
      case And(l, r) => for (lq <- filterToSolr(l, aliases); rq <- filterToSolr(r, aliases)) yield s"(($lq) AND ($rq))"
      case Or(l, r) => for (lq <- filterToSolr(l, aliases); rq <- filterToSolr(r, aliases)) yield s"(($lq) OR ($rq))"
      case Not(child) => filterToSolr(child, aliases).map(q => s"(*:* -($q))")
      case _ => None
    }
  }

  def rowToDoc(row: Row, schema: StructType): SolrInputDocument = {
    val doc = new SolrInputDocument()
    schema.fields.zipWithIndex.foreach { case (field, i) =>
      if (!row.isNullAt(i)) {
        row.get(i) match {
          case s: Seq[_] => s.filter(_ != null).foreach(v => doc.addField(field.name, toSolrValue(v)))
          case m: scala.collection.Map[_, _] => doc.setField(field.name, m.map { case (k, v) => String.valueOf(k) -> toSolrValue(v) }.asJava)
          case v => doc.setField(field.name, toSolrValue(v))
        }
      }
    }
    doc
  }

  private def toSolrValue(v: Any): Any = v match {
    case t: java.sql.Timestamp => new java.util.Date(t.getTime)
    case d: java.sql.Date => new java.util.Date(d.getTime)
    case b: java.math.BigDecimal => b.doubleValue
    case other => other
  }

  private[spark] def registerAccumulator(sqlContext: SQLContext, name: String): SparkSolrAccumulator = {
    val acc = new SparkSolrAccumulator
    sqlContext.sparkContext.register(acc, name)
    SparkSolrAccumulatorContext.add(name, acc)
    acc
  }

  /** The Solr field type a Spark type is stored as; Solr 7 and later use point types. */
  def solrFieldType(dataType: DataType, solrVersion: String): String = {
    val points = SolrSupport.isSolrVersionAtleast(solrVersion, 7, 0, 0)
    dataType match {
      case IntegerType | ShortType | ByteType => if (points) "pint" else "tint"
      case LongType => if (points) "plong" else "tlong"
      case FloatType => if (points) "pfloat" else "tfloat"
      case DoubleType | _: DecimalType => if (points) "pdouble" else "tdouble"
      case BooleanType => "boolean"
      case TimestampType | DateType => if (points) "pdate" else "tdate"
      case ArrayType(elementType, _) => solrFieldType(elementType, solrVersion)
      case _ => "string"
    }
  }

  /**
   * Adds to the collection's schema each field of the frame that the schema neither declares nor
   * matches with a dynamic field. Returns the names of the fields added.
   */
  def addNewFieldsToSolrIfNeeded(dfSchema: StructType, zkHost: String, collection: String, solrVersion: String): Set[String] = {
    val cloudClient = SolrSupport.getCachedCloudClient(zkHost)
    val names = dfSchema.fieldNames.toSet
    val existing = SolrQuerySupport.getFieldTypes(names, null, cloudClient, collection, skipDynamicExtensions = true, skipFieldCheck = true).keySet
    val toAdd = dfSchema.fields.filterNot(f => existing.contains(f.name))
    toAdd.foreach(f => {
      val attrs = new java.util.LinkedHashMap[String, AnyRef]()
      attrs.put("name", f.name)
      attrs.put("type", solrFieldType(f.dataType, solrVersion))
      attrs.put("indexed", java.lang.Boolean.TRUE)
      attrs.put("stored", java.lang.Boolean.TRUE)
      attrs.put("multiValued", java.lang.Boolean.valueOf(f.dataType.isInstanceOf[ArrayType]))
      val rsp = new SchemaRequest.AddField(attrs).process(cloudClient, collection)
      if (rsp.getResponse.get("errors") != null)
        throw new IllegalStateException(s"Adding field ${f.name} to $collection failed: ${rsp.getResponse.get("errors")}")
    })
    toAdd.map(_.name).toSet
  }
}
