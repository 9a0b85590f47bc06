/*
 * Translates Spark Catalyst filters, projections and HAVING conditions over a Solr-backed relation
 * into the parts of a SolrJ SolrQuery (q, fq, fl, sort), then into relation option maps or
 * streaming expressions. A subclass implements pushdownToSolr to turn those parts into a
 * DataFrame, and buildPlan wraps that DataFrame in an RDDScanExec. initSolrConf must run before
 * predicates or projections are translated, because it sets the shared authzFilter. When
 * authzFilter is set, a predicate or projection that can't be translated throws instead of falling
 * back. The companion object holds string helpers for LIKE wildcards, phrase quoting and escaping
 * quoted streaming parameters.
 */
package com.ixsadex.spark.sql

import java.security.AccessControlException
import java.time.format.DateTimeFormatter
import java.time.{Instant, ZoneOffset}
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

import com.ixsadex.apollo.common.util.DateUtils
import com.ixsadex.spark.util.ConfigurationConstants.SOLR_FIELD_PARAM
import com.ixsadex.spark.util.SolrRelationUtil.{parseQueryFields, processFieldValue}
import com.ixsadex.spark.util.{ConfigurationConstants, SolrSupport}
import com.ixsadex.spark.{LazyLogging, SolrConf, SolrRelation, TimePartitioningQuery}
import org.apache.commons.lang3.{StringEscapeUtils, StringUtils}
import org.apache.hadoop.security.UserGroupInformation
import org.apache.solr.client.solrj.SolrQuery
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.sql.execution.{RDDConversions, RDDScanExec, SparkPlan}
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Row, functions}
import org.stringtemplate.v4.ST

import scala.collection.mutable
import scala.collection.mutable.ListBuffer

/**
 * Base for Solr pushdown strategies: subclasses supply pushdownToSolr, and everything else here is
 * shared translation logic; the only mutable state is authzFilter.
 */
abstract class SolrPushdownQuery(solrRelation: SolrRelation) {

  val schema = solrRelation.schema
  /**
   * Relation parameters with this prefix supply default values for template attributes in
   * buildStreamingExpression, e.g. default_rows fills the attribute rows, and they are removed
   * from the returned map.
   */
  val STREAMING_TEMPLATE_PREFIX = "default_"
  val STREAMING_TEMPLATE_PARAM = "streaming_template"
  /**
   * These three names are stored as ordinary parameters on the SolrQuery; the range methods record
   * a timestamp bound in START_DATE_RANGE or END_DATE_RANGE only when DATE_GROUP_BY_FIELD is
   * already set.
   */
  val START_DATE_RANGE = "_startDateRange_"
  val END_DATE_RANGE = "_endDateRange_"
  val DATE_GROUP_BY_FIELD = "_dateGroupByField_"
  /**
   * Empty until initSolrConf copies the provider's authorization fq into it; while it is defined,
   * untranslatable predicates and projections throw IllegalStateException rather than returning
   * false or None.
   */
  var authzFilter : Option[String] = Option.empty

  /**
   * Maps a requested column alias to its underlying field for plain fields only, so entries with a
   * function return type or without an alias are skipped, e.g. a field id requested as myId yields
   * "myId" -> "id".
   */
  val aliasFieldMap = if (solrRelation.userRequestedFields.isDefined)
    solrRelation.userRequestedFields.get
      .filter(p => p.funcReturnType.isEmpty && p.alias.isDefined)
      .map(p => (p.alias.get, p.name))
      .toMap[String,String]
  else
    Map.empty[String,String]

  /**
   * Resolves a Spark column name to the Solr field it reads; any name missing from aliasFieldMap
   * is returned unchanged, so aliasing is a no-op for unaliased columns.
   */
  def alias(name: String) = {
    aliasFieldMap.getOrElse(name, name)
  }

  protected val logger = com.ixsadex.spark.Logger(org.slf4j.LoggerFactory.getLogger(this.getClass.getName))

  /**
   * Example: "foo(  a ,\n b )" becomes "foo( a , b )" after whitespace collapsing, then "foo(a ,
   * b)" after the paren fixes; collapsing first guarantees only one space can follow "(" or
   * precede ")".
   */
  protected def prepareExpr(expr: String): String = {
    // compress multiple whitespace chars down to one
    expr.replaceAll("\\s+", " ").replace("( ", "(").replace(" )", ")").trim
  }

  /**
   * Array types are emitted as an escaped JSON string wrapped in quotes, while every other type's
   * JSON is only escaped, so the result can be embedded inside another JSON document.
   */
  protected def getJsonType(dt: DataType) : String = dt match {
    case arr: ArrayType => "\"" + StringEscapeUtils.escapeJson(dt.json) + "\""
    case _ => StringEscapeUtils.escapeJson(dt.json)
  }

  /**
   * Rejects an unlimited scan before it runs: the cheap checks come first, and only then does
   * numFound ask Solr how many documents the query matches. Options expr, max_rows or sample_pct,
   * a threshold of zero or less, SQL matching the cache-table pattern, a missing collection or
   * zkhost, or an undefined count all return without a check. Example with the default threshold
   * of 2,000,000: 2,500,000 matching docs throws AccessControlException, and 1,500,000 passes.
   */
  protected def checkMaxScanRows(provider: SolrDataFrameProvider, opts : Map[String, String]) : Unit = {

    // if query parameters are specified, then we're limiting the read
    // but if not, we do a quick check to make sure the query is not
    // issuing an unlimited export style query that would bring back millions
    if (opts.get("expr").isDefined || opts.get("max_rows").isDefined || opts.get("sample_pct").isDefined)
      return

    val maxRawRows = provider.getConfiguration.getLong("fusion.sql.max_scan_rows", 2000000L)
    if (maxRawRows <= 0)
      return // nothing to do here (this check is disabled)

    val currentSql = provider.getCurrentSql
    if (currentSql.isDefined && SolrPushdownStrategy.cacheTableRegex.matcher(currentSql.get).matches)
      return // statements matching the cache table pattern are exempt from this check

    // assess how many raw rows will be included in this Solr scan
    val solrConf = new SolrConf(opts)
    // The query is built from the same options the scan will use, so the count includes their
    // filters.
    val solrQuery = provider.buildQuery(solrConf)
    val collection = solrConf.getCollection
    val zkhost = solrConf.getZkHost

    if (!collection.isDefined || !zkhost.isDefined)
      return // can't do anything here ...

    val numDocs = provider.numFound(zkhost.get, collection.get, solrQuery, solrConf.getCollectionAlias)
    if (numDocs.isDefined && numDocs.get > maxRawRows) {
      // uh-oh! this is bad - bail out
      logger.error("Unlimited query " + currentSql + " from user " + UserGroupInformation.getCurrentUser.getUserName + " reads " + numDocs.get + " rows from " + collection.get + " which exceeds the configured fusion.sql.max_scan_rows threshold of " + maxRawRows)
      throw new AccessControlException("Unlimited query reads " + numDocs.get + " rows from " + collection.get + " table which exceeds the configured threshold (see 'fusion.sql.max_scan_rows' property); re-structure your query to not need a large table scan.")
    }
  }

  /**
   * Adds one constant column per entry; each entry is expected to be an Alias whose child matches
   * IntegerLiteral, because the cast and the .get throw otherwise. withColumn replaces a column of
   * the same name, so a later entry with a repeated name wins. A None frame or an empty list is
   * returned unchanged.
   */
  protected def addLiteralsToOutputIfNeeded(maybeDf: Option[DataFrame], lits : Seq[NamedExpression]) : Option[DataFrame] = {
    if (maybeDf.isDefined && lits.nonEmpty) {
      var df = maybeDf.get
      lits.foreach(next => {
        df = df.withColumn(next.name, functions.lit(IntegerLiteral.unapply(next.asInstanceOf[Alias].child).get))
      })
      Some(df)
    } else {
      maybeDf
    }
  }

  /**
   * True when any key differs from its value, e.g. Map("id"->"id", "x"->"myX") gives true, while
   * an empty map or identity-only pairs give false.
   */
  protected def hasSolrFieldAlias(queryFieldMap : Map[String,String]) : Boolean = {
    // interesting case is where the target of the mapping is not named the same as the source, i.e. id->myId
    queryFieldMap.find(kvp => kvp._1 != kvp._2).isDefined
  }

  /**
   * Produces the SolrConf to push down with, or None when the relation is backed by a SQL
   * statement. For time partitioning, a single collection parameter is replaced by the relation's
   * comma list and kept as collection_alias: collection=logs with relation collection
   * "logs_1,logs_2" becomes collection="logs_1,logs_2" and collection_alias="logs". Sets
   * authzFilter as a side effect. getZkHost.get and getCollection.get throw when either is absent.
   */
  protected def initSolrConf(solrRel: SolrRelation, provider: SolrDataFrameProvider): Option[SolrConf] = {

    var parameters = solrRel.parameters
    if (parameters.contains("partition_by") && parameters.get("partition_by").get == "time") {

      if (parameters.contains("collection")) {
        val collection = parameters.get("collection").get
        if (collection.indexOf(",") == -1 && solrRel.collection.indexOf(",") != -1) {
            parameters = parameters ++ Map("collection" -> solrRel.collection, "collection_alias" -> collection)
        }
      }
    }

    val solrConf = new SolrConf(parameters)

    // TODO: this use of row-level authz needs to be solidified ...
    val zkhost = solrConf.getZkHost.get
    val authz = provider.getAuthzFilter(zkhost, solrConf.getCollection.get, solrConf.getCollectionAlias)
    if (!authz.isValid) {
      // An invalid authorization result yields a conf over the original parameters plus the
      // negated match-all filter -*:*, so the scan returns no documents; authzFilter is not
      // reassigned on this path.
      return Some(new SolrConf(solrRel.parameters ++ Map("filters" -> "fq=-*:*")))
    } else {
      authzFilter = authz.fq
    }

    // A SQL-backed table can't carry the row-level filter, so the combination throws; otherwise
    // None tells the caller the query is already defined.
    if (solrConf.getSqlStmt.isDefined) {
      if (authzFilter.isDefined)
        throw new IllegalStateException("Cannot use SQL backed tables with row-level security! " + solrConf)

      return None // already defined the SQL query
    }

    Some(solrConf)
  }

  /**
   * Pushes the predicate as fq entries; returns false, or throws when authzFilter is set, if any
   * part fails. Because And stops at a failing left side, filter queries added before the failing
   * branch stay on solrQuery. An undefined predicate counts as success.
   */
  protected def applyPredicateExpressionAsQueryFilters(predicate: Option[Expression], solrQuery: SolrQuery) : Boolean = {
    if (predicate.isDefined && !predicateToSolrFilterQuery(predicate.get, solrQuery)) {
      if (authzFilter.isDefined)
        throw new IllegalStateException("Cannot apply predicate expression " + predicate.get.toJSON +
          " with row-level authorization filter " + authzFilter.get)

      logger.warn("Couldn't translate predicate expression "+predicate.get.treeString(true)+" into one or more Solr filter queries! No push-down available.")
      return false
    }
    true
  }

  /**
   * Pushes the predicate as one q string instead of filter queries. On success, setQuery replaces
   * whatever q buildQuery set, and the _query_ UDF branch carries that earlier q into the buffer.
   * Timestamp range leaves also add fq entries as a side effect. On failure q is left untouched.
   */
  protected def applyPredicateExpressionAsQuery(predicate: Option[Expression], solrQuery: SolrQuery) : Boolean = {
    if (predicate.isDefined) {
      val buff = new mutable.StringBuilder()
      val queryFields = scala.collection.mutable.SortedSet[String]()
      // Fields are gathered first because predicateToSolrQuery consults them when translating
      // IsNotNull.
      gatherQueryFields(predicate.get, queryFields)
      if (!predicateToSolrQuery(predicate.get, solrQuery, buff, queryFields)) {
        if (authzFilter.isDefined)
          throw new IllegalStateException("Cannot apply predicate expression " + predicate.get.toJSON +
            " with row-level authorization filter " + authzFilter.get)

        logger.warn("Couldn't translate predicate expression " + predicate.get.treeString(true) + " into one or more Solr filter queries! No push-down available.")
        return false
      }
      solrQuery.setQuery(buff.toString)
    }
    true
  }

  /**
   * pushdownToSolr supplies the rows, and selectOutputColumns aligns them with output. rowToRowRdd
   * converts them using output's data types, so column order and types must match output. The node
   * is named after the concrete subclass; None means this strategy produced no plan.
   */
  def buildPlan(provider: SolrDataFrameProvider, output: Seq[Attribute]) : Option[SparkPlan] = {

    val maybeDF = pushdownToSolr(provider, output)
    if (maybeDF.isDefined) {
        val df = provider.selectOutputColumns(maybeDF.get, output)

      val planName = this.getClass.getSimpleName

        logger.info("Returning RDDScanExec("+planName+") with schema: " + df.schema + " AND output: "+output.mkString(","))
        Some(new RDDScanExec(output, RDDConversions.rowToRowRdd(df.rdd, output.map(_.dataType)), planName))
    } else {
      None
    }
  }

  /**
   * AttributeReference(...)() assigns each field a freshly generated expression id, so calling
   * this twice on the same schema yields attributes that are not equal to each other.
   */
  def schemaToOutput(schema: StructType) : Seq[Attribute] = {
    schema.fields.map( field => {
      AttributeReference(field.name, field.dataType, field.nullable)()
    })
  }

  /**
   * Subclasses return Some(frame) when their query shape can be pushed to Solr and None otherwise.
   */
  def pushdownToSolr(provider: SolrDataFrameProvider, output: Seq[Attribute]) : Option[DataFrame]

  /**
   * Walks the predicate and adds fq entries to solrQuery. And puts both sides into the same query,
   * where Solr intersects them. Or collects each side into a scratch query and merges them into
   * one fq, e.g. a=1 OR b>2 gives "(a:1 OR b:{2 TO *])". A branch that produces several filter
   * queries is AND-grouped by appendFq. Returns false as soon as any leaf can't be translated.
   */
  def predicateToSolrFilterQuery(predicate: Expression, solrQuery: SolrQuery) : Boolean = {
    var handledFilter = true
    predicate match {
      case And(left, right) =>
        handledFilter = predicateToSolrFilterQuery(left, solrQuery) && predicateToSolrFilterQuery(right, solrQuery)
      case Or(left, right) =>
        val tmpFqCollector = new SolrQuery
        // A branch that sets q (the _query_ UDF or equality on a text field) can't be folded into
        // the OR filter, so it counts as unhandled; a fresh SolrQuery has a null q.
        val leftHandled = predicateToSolrFilterQuery(left, tmpFqCollector) && tmpFqCollector.getQuery == null

        val fqOr = new StringBuilder()
        val leftFqs = tmpFqCollector.getFilterQueries
        if (leftFqs != null)
          appendFq(fqOr, leftFqs)

        // The scratch query is cleared so the right side's filter queries are collected on their
        // own.
        tmpFqCollector.clear()
        val rightHandled = predicateToSolrFilterQuery(right, tmpFqCollector) && tmpFqCollector.getQuery == null
        val rightFqs = tmpFqCollector.getFilterQueries
        if (rightFqs != null) {
          fqOr ++= " OR "
          appendFq(fqOr, rightFqs)
        }
        // Both sides must be handled and both must have produced filter queries, otherwise the
        // whole OR is reported unhandled and nothing is added.
        if (leftHandled && rightHandled && leftFqs != null && rightFqs != null)
          solrQuery.addFilterQuery("(" + fqOr + ")")
        else
          handledFilter = false
      // handledFilter stays true here, so a comparison against Rand adds no filter yet still
      // counts as translated.
      case LessThanOrEqual(Rand(Literal(_,_)), Literal(_,_)) => {} // skip
      case LessThanOrEqual(left: Attribute, right: Literal) =>
        addLessThanEqualFilterToSolrQuery(left, right.value, solrQuery)
      // The cast is dropped and the literal is compared against the raw field.
      case LessThanOrEqual(left: Cast, right: Literal) if left.child.isInstanceOf[Attribute] =>
        addLessThanEqualFilterToSolrQuery(left.child.asInstanceOf[Attribute], right.value, solrQuery)
      case LessThan(Rand(Literal(_,_)), Literal(_,_)) => {} // ignore
      case LessThan(left: Attribute, right: Literal) =>
        addLessThanFilterToSolrQuery(left, right.value, solrQuery)
      case LessThan(left: Cast, right: Literal) if left.child.isInstanceOf[Attribute] =>
        addLessThanFilterToSolrQuery(left.child.asInstanceOf[Attribute], right.value, solrQuery)
      case GreaterThan(left: Attribute, right: Literal) =>
        addGreaterThanFilterToSolrQuery(left, right.value, solrQuery)
      case GreaterThan(left: Cast, right: Literal) if left.child.isInstanceOf[Attribute] =>
        addGreaterThanFilterToSolrQuery(left.child.asInstanceOf[Attribute], right.value, solrQuery)
      case GreaterThanOrEqual(left: Attribute, right: Literal) =>
        addGreaterThanEqualFilterToSolrQuery(left, right.value, solrQuery)
      case GreaterThanOrEqual(left: Cast, right: Literal) if left.child.isInstanceOf[Attribute] =>
        addGreaterThanEqualFilterToSolrQuery(left.child.asInstanceOf[Attribute], right.value, solrQuery)
      // A _query_ UDF with one literal argument injects raw Solr query text into q, ANDed in front
      // of any existing q other than *:*: existing "title:x" plus "body:y" gives "body:y AND
      // title:x".
      case ScalaUDF(_, _, Seq(Literal(query: Any, _)), _, _, Some("_query_"), _, _) => {
        val q = solrQuery.getQuery
        if (q == null || q.isEmpty || q.equals("*:*")) {
          solrQuery.setQuery(query.toString)
        } else {
          solrQuery.setQuery(query.toString + " AND " + q)
        }
      }
      case EqualTo(left: Attribute, right: Literal) =>
        addEqualToFilterToSolrQuery(left, right.value, solrQuery)
      case EqualTo(left: Cast, right: Literal) if left.child.isInstanceOf[Attribute] =>
        addEqualToFilterToSolrQuery(left.child.asInstanceOf[Attribute], right.value, solrQuery)
      case EqualTo(left: Literal, right: Attribute) =>
        addEqualToFilterToSolrQuery(right, left.value, solrQuery)
      case EqualTo(left: Literal, right: Cast) if right.child.isInstanceOf[Attribute] =>
        addEqualToFilterToSolrQuery(right.child.asInstanceOf[Attribute], left.value, solrQuery)
      // Both IsNotNull and Not(IsNull) become the existence range field:[* TO *].
      case IsNotNull(left: Attribute)=>
        solrQuery.addFilterQuery(alias(left.name)+":[* TO *]")
      case Not(IsNull(left: Attribute))=>
        solrQuery.addFilterQuery(alias(left.name)+":[* TO *]")
      // Every list entry must be a Literal, since the cast throws otherwise; values containing
      // whitespace are phrase-quoted, so color IN ('red','dark blue') gives color:(red OR "dark
      // blue").
      case In(left : AttributeReference, list) =>
        val value = list.map(_.asInstanceOf[Literal].value).map(SolrPushdownQuery.convertToSolrQueryString).mkString(" OR ")
        solrQuery.addFilterQuery(alias(left.name)+":("+value+")")
      // Example: StartsWith(name, "abc") gives name:abc*; a value containing whitespace is quoted
      // together with its wildcard.
      case StartsWith(left: Attribute, right: Literal) =>
        val queryWithTrailingWildcard = String.valueOf(right.value) + "*"
        solrQuery.addFilterQuery(alias(left.name)+":"+SolrPushdownQuery.convertToSolrQueryString(queryWithTrailingWildcard))
      case EndsWith(left: Attribute, right: Literal) =>
        val queryWithLeadingWildcard = "*" + String.valueOf(right.value)
        solrQuery.addFilterQuery(alias(left.name) + ":" + SolrPushdownQuery.convertToSolrQueryString(queryWithLeadingWildcard))
      // Example: LIKE 'a%b_c' becomes a*b?c before quoting.
      case Like(left: Attribute, right: Literal) =>
        // translate the SQL LIKE wildcards into Solr wildcards
        val queryWithoutSqlWildcards = SolrPushdownQuery.processSqlWildcards(right.value)
        solrQuery.addFilterQuery(alias(left.name) + ":" + SolrPushdownQuery.convertToSolrQueryString(queryWithoutSqlWildcards))
      // Example: NOT(a=1 AND b=2) becomes "-(a:1 AND b:2)", while NOT a=1 becomes "-a:1"; a child
      // that produced no filter queries is unhandled.
      case Not(child)=>
        // collect the child's filter queries separately, then negate them as a single fq
        val tmpFqCollector = new SolrQuery
        val childHandled = predicateToSolrFilterQuery(child, tmpFqCollector) && tmpFqCollector.getQuery == null
        val fqBuilder = new mutable.StringBuilder()
        val fqs = tmpFqCollector.getFilterQueries
        if (fqs != null && fqs.nonEmpty) {
          appendFq(fqBuilder, fqs)
        }
        tmpFqCollector.clear()
        val fq = fqBuilder.toString()
        logger.info("For NOT expr, fq="+fq)

        if (childHandled && !fq.isEmpty) {
          solrQuery.addFilterQuery("-" + fqBuilder.toString())
        } else {
          handledFilter = false
        }

      // Any other expression makes the whole predicate unhandled, and the caller gives up on
      // pushdown.
      case unhandled =>
        handledFilter = false
        logger.info("Unhandled predicate expression: "+unhandled.toJSON)
    }
    handledFilter
  }

  /**
   * Appends Lucene syntax for the predicate to buff, which becomes q. Unlike the filter variant,
   * both sides of And and Or are always written out, so the buffer stays balanced even when some
   * leaf fails. Example: a=1 AND (b>2 OR c<3) gives "(a:1 AND (b:{2 TO *] OR c:[* TO 3}))".
   * Timestamp range leaves also add fq entries and may record date bounds.
   */
  def predicateToSolrQuery(predicate: Expression, solrQuery: SolrQuery, buff: StringBuilder, queryFields: scala.collection.mutable.Set[String]) : Boolean = {

    var handledFilter = true
    predicate match {
      case And(left, right) =>
        buff.append("(")
        handledFilter = predicateToSolrQuery(left, solrQuery, buff, queryFields)
        buff.append(" AND ")
        // The right side is translated before the && so it is always appended, even when the left
        // side failed.
        handledFilter = predicateToSolrQuery(right, solrQuery, buff, queryFields) && handledFilter
        buff.append(")")
      case Or(left, right) =>
        // a timestamp range in either branch holds only within this OR, so the filter queries and
        // time series bounds it sets are put back as they were before the OR
        val (fqs, startRange, endRange) = (solrQuery.getFilterQueries, solrQuery.get(START_DATE_RANGE), solrQuery.get(END_DATE_RANGE))
        buff.append("(")
        handledFilter = predicateToSolrQuery(left, solrQuery, buff, queryFields)
        buff.append(" OR ")
        handledFilter = predicateToSolrQuery(right, solrQuery, buff, queryFields) && handledFilter
        buff.append(")")
        if (fqs == null) solrQuery.remove("fq") else solrQuery.setFilterQueries(fqs: _*)
        // ModifiableSolrParams.set with a null value removes the parameter, so a bound that was
        // absent before the OR is absent again after it.
        solrQuery.set(START_DATE_RANGE, startRange)
        solrQuery.set(END_DATE_RANGE, endRange)
      case LessThanOrEqual(Rand(Literal(_,_)), Literal(_,_)) => {} // skip
      case LessThanOrEqual(left: Attribute, right: Literal) =>
        addLessThanEqualToSolrQuery(left, right.value, solrQuery, buff)
      case LessThanOrEqual(left: Cast, right: Literal) if left.child.isInstanceOf[Attribute] =>
        addLessThanEqualToSolrQuery(left.child.asInstanceOf[Attribute], right.value, solrQuery, buff)
      case LessThan(Rand(Literal(_,_)), Literal(_,_)) => {} // ignore
      case LessThan(left: Attribute, right: Literal) =>
        addLessThanToSolrQuery(left, right.value, solrQuery, buff)
      case LessThan(left: Cast, right: Literal) if left.child.isInstanceOf[Attribute] =>
        addLessThanToSolrQuery(left.child.asInstanceOf[Attribute], right.value, solrQuery, buff)
      case GreaterThan(left: Attribute, right: Literal) =>
        addGreaterThanToSolrQuery(left, right.value, solrQuery, buff)
      case GreaterThan(left: Cast, right: Literal) if left.child.isInstanceOf[Attribute] =>
        addGreaterThanToSolrQuery(left.child.asInstanceOf[Attribute], right.value, solrQuery, buff)
      case GreaterThanOrEqual(left: Attribute, right: Literal) =>
        addGreaterThanEqualToSolrQuery(left, right.value, solrQuery, buff)
      case GreaterThanOrEqual(left: Cast, right: Literal) if left.child.isInstanceOf[Attribute] =>
        addGreaterThanEqualToSolrQuery(left.child.asInstanceOf[Attribute], right.value, solrQuery, buff)
      // The literal is ANDed with the current q from buildQuery, so that q survives when
      // applyPredicateExpressionAsQuery replaces q with the buffer.
      case ScalaUDF(_, _, Seq(Literal(query: Any, _)), _, _, Some("_query_"), _, _) => {
        val q = solrQuery.getQuery
        if (q == null || q.isEmpty || q.equals("*:*")) {
          buff.append(query.toString)
        } else {
          buff.append(query.toString + " AND " + q)
        }
      }
      case EqualTo(left: Attribute, right: Literal) =>
        addEqualToSolrQuery(left, right.value, solrQuery, buff)
      case EqualTo(left: Cast, right: Literal) if left.child.isInstanceOf[Attribute] =>
        addEqualToSolrQuery(left.child.asInstanceOf[Attribute], right.value, solrQuery, buff)
      case EqualTo(left: Literal, right: Attribute) =>
        addEqualToSolrQuery(right, left.value, solrQuery, buff)
      case EqualTo(left: Literal, right: Cast) if right.child.isInstanceOf[Attribute] =>
        addEqualToSolrQuery(right.child.asInstanceOf[Attribute], left.value, solrQuery, buff)
      // Example: And(IsNotNull(a), a > 5) gathers field a from the comparison, so the buffer gets
      // "(*:* AND a:{5 TO *])".
      case IsNotNull(left: Attribute)=>
        // field is already referenced elsewhere in the query, so matching all docs is enough here
        if (queryFields.contains(alias(left.name))) {
          buff.append("*:*")
        } else {
          buff.append(alias(left.name)+":[* TO *]")
        }
      // A purely negative clause needs *:* to subtract from, so this matches documents that have
      // no value in the field.
      case IsNull(left: Attribute) =>
        buff.append("(*:* NOT "+alias(left.name)+":[* TO *])")
      case Not(IsNull(left: Attribute))=> {
        buff.append(alias(left.name) + ":[* TO *]")
      }
      case In(left : AttributeReference, list) =>
        val value = list.map(_.asInstanceOf[Literal].value).map(SolrPushdownQuery.convertToSolrQueryString).mkString(" OR ")
        buff.append(alias(left.name)+":("+value+")")
      case StartsWith(left: Attribute, right: Literal) =>
        val queryWithTrailingWildcard = String.valueOf(right.value) + "*"
        buff.append(alias(left.name)+":"+SolrPushdownQuery.convertToSolrQueryString(queryWithTrailingWildcard))
      case EndsWith(left: Attribute, right: Literal) =>
        val queryWithLeadingWildcard = "*" + String.valueOf(right.value)
        buff.append(alias(left.name) + ":" + SolrPushdownQuery.convertToSolrQueryString(queryWithLeadingWildcard))
      case Like(left: Attribute, right: Literal) =>
        // translate the SQL LIKE wildcards into Solr wildcards
        val queryWithoutSqlWildcards = SolrPushdownQuery.processSqlWildcards(right.value)
        buff.append(alias(left.name) + ":" + SolrPushdownQuery.convertToSolrQueryString(queryWithoutSqlWildcards))
      // Example: NOT a=1 gives "-(a:1)"; the child's handled flag becomes the result.
      case Not(child)=>
        buff.append("-(")
        handledFilter = predicateToSolrQuery(child, solrQuery, buff, queryFields)
        buff.append(")")
      case unhandled =>
        handledFilter = false
        logger.info("Unhandled predicate expression: "+unhandled.toJSON)
    }
    handledFilter
  }

  /**
   * Collects the Solr field names, after alias, of the leaves that require the field to hold a
   * value: comparisons, equality and In. It descends through both And and Or, so a field used in
   * only one OR branch is still collected. Rand comparisons and any other leaf are ignored. Always
   * returns true.
   */
  def gatherQueryFields(predicate: Expression, queryFields: scala.collection.mutable.Set[String]) : Boolean = {
    predicate match {
      case And(left, right) =>
        gatherQueryFields(left, queryFields)
        gatherQueryFields(right, queryFields)
      case Or(left, right) =>
        gatherQueryFields(left, queryFields)
        gatherQueryFields(right, queryFields)
      case LessThanOrEqual(Rand(Literal(_,_)), Literal(_,_)) => {} // skip
      case LessThanOrEqual(left: Attribute, right: Literal) =>
        queryFields.add(alias(left.name))
      case LessThanOrEqual(left: Cast, right: Literal) if left.child.isInstanceOf[Attribute] =>
        queryFields.add(alias(left.child.asInstanceOf[Attribute].name))
      case LessThan(Rand(Literal(_,_)), Literal(_,_)) => {} // skip
      case LessThan(left: Attribute, right: Literal) =>
        queryFields.add(alias(left.name))
      case LessThan(left: Cast, right: Literal) if left.child.isInstanceOf[Attribute] =>
        queryFields.add(alias(left.child.asInstanceOf[Attribute].name))
      case GreaterThan(left: Attribute, right: Literal) =>
        queryFields.add(alias(left.name))
      case GreaterThan(left: Cast, right: Literal) if left.child.isInstanceOf[Attribute] =>
        queryFields.add(alias(left.child.asInstanceOf[Attribute].name))
      case GreaterThanOrEqual(left: Attribute, right: Literal) =>
        queryFields.add(alias(left.name))
      case GreaterThanOrEqual(left: Cast, right: Literal) if left.child.isInstanceOf[Attribute] =>
        queryFields.add(alias(left.child.asInstanceOf[Attribute].name))
      case EqualTo(left: Attribute, right: Literal) =>
        queryFields.add(alias(left.name))
      case EqualTo(left: Cast, right: Literal) if left.child.isInstanceOf[Attribute] =>
        queryFields.add(alias(left.child.asInstanceOf[Attribute].name))
      case EqualTo(left: Literal, right: Attribute) =>
        queryFields.add(alias(right.name))
      case EqualTo(left: Literal, right: Cast) if right.child.isInstanceOf[Attribute] =>
        queryFields.add(alias(right.child.asInstanceOf[Attribute].name))
      case Not(child)=>
        // fields referenced only under a negation may still be absent from matching docs
        {}
      case In(left : AttributeReference, list) =>
        queryFields.add(alias(left.name))
      case _ => {}
    }
    true
  }

  /**
   * Filter-query form of "<" with an exclusive upper bound: a < 10 gives a:[* TO 10}. Timestamps
   * are converted by asSolrTimestamp and recorded as END_DATE_RANGE only when DATE_GROUP_BY_FIELD
   * is set. Other values are interpolated as they are, without quoting.
   */
  def addLessThanFilterToSolrQuery(a: Attribute, v: Any, solrQuery: SolrQuery): Unit = {
    if (a.dataType == TimestampType) {
      val solrTimeStamp = asSolrTimestamp(v)
      val field = alias(a.name)
      val groupByDateField = solrQuery.get(DATE_GROUP_BY_FIELD)
      if (groupByDateField != null) solrQuery.set(END_DATE_RANGE, solrTimeStamp)
      solrQuery.addFilterQuery(s"${field}:[* TO ${solrTimeStamp}}")
    } else {
      solrQuery.addFilterQuery(s"${alias(a.name)}:[* TO ${v}}")
    }
  }

  /**
   * Query form of "<": the range goes into buff; for timestamps the same range is also added as an
   * fq and may set END_DATE_RANGE, which an enclosing OR later restores.
   */
  def addLessThanToSolrQuery(a: Attribute, v: Any, solrQuery: SolrQuery, buff: StringBuilder): Unit = {
    if (a.dataType == TimestampType) {
      val solrTimeStamp = asSolrTimestamp(v)
      val field = alias(a.name)
      val groupByDateField = solrQuery.get(DATE_GROUP_BY_FIELD)
      if (groupByDateField != null) solrQuery.set(END_DATE_RANGE, solrTimeStamp)
      buff.append(field+":[* TO "+solrTimeStamp+"}")
      solrQuery.addFilterQuery(s"${field}:[* TO ${solrTimeStamp}}")
    } else {
      buff.append(alias(a.name)+":[* TO "+v+"}")
    }
  }

  /**
   * Filter-query form of "<=" with an inclusive bracket: a <= 10 gives a:[* TO 10]; timestamps set
   * END_DATE_RANGE under the same condition as "<".
   */
  def addLessThanEqualFilterToSolrQuery(a: Attribute, v: Any, solrQuery: SolrQuery): Unit = {
    if (a.dataType == TimestampType) {
      val solrTimeStamp = asSolrTimestamp(v)
      val field = alias(a.name)
      val groupByDateField = solrQuery.get(DATE_GROUP_BY_FIELD)
      if (groupByDateField != null) solrQuery.set(END_DATE_RANGE, solrTimeStamp)
      solrQuery.addFilterQuery(s"${field}:[* TO ${solrTimeStamp}]")
    } else {
      solrQuery.addFilterQuery(s"${alias(a.name)}:[* TO ${v}]")
    }
  }

  /**
   * Query form of "<=": appends the inclusive range to buff, and for timestamps also adds it as an
   * fq.
   */
  def addLessThanEqualToSolrQuery(a: Attribute, v: Any, solrQuery: SolrQuery, buff : StringBuilder): Unit = {
    if (a.dataType == TimestampType) {
      val solrTimeStamp = asSolrTimestamp(v)
      val field = alias(a.name)
      val groupByDateField = solrQuery.get(DATE_GROUP_BY_FIELD)
      if (groupByDateField != null) solrQuery.set(END_DATE_RANGE, solrTimeStamp)
      buff.append(field+":[* TO "+solrTimeStamp+"]")
      solrQuery.addFilterQuery(s"${field}:[* TO ${solrTimeStamp}]")
    } else {
      buff.append(alias(a.name)+":[* TO "+v+"]")
    }
  }

  /**
   * Filter-query form of ">" with an exclusive lower bound: a > 5 gives a:{5 TO *]; a timestamp
   * bound is recorded as START_DATE_RANGE when DATE_GROUP_BY_FIELD is set.
   */
  def addGreaterThanFilterToSolrQuery(a: Attribute, v: Any, solrQuery: SolrQuery): Unit = {
    if (a.dataType == TimestampType) {
      val solrTimeStamp = asSolrTimestamp(v)
      val field = alias(a.name)
      val groupByDateField = solrQuery.get(DATE_GROUP_BY_FIELD)
      if (groupByDateField != null) solrQuery.set(START_DATE_RANGE, solrTimeStamp)
      solrQuery.addFilterQuery(s"${field}:{${solrTimeStamp} TO *]")
    } else {
      solrQuery.addFilterQuery(s"${alias(a.name)}:{${v} TO *]")
    }
  }

  /**
   * Query form of ">": appends {v TO *] to buff, and for timestamps also adds it as an fq and may
   * set START_DATE_RANGE.
   */
  def addGreaterThanToSolrQuery(a: Attribute, v: Any, solrQuery: SolrQuery, buff : StringBuilder): Unit = {
    if (a.dataType == TimestampType) {
      val solrTimeStamp = asSolrTimestamp(v)
      val field = alias(a.name)
      val groupByDateField = solrQuery.get(DATE_GROUP_BY_FIELD)
      if (groupByDateField != null) solrQuery.set(START_DATE_RANGE, solrTimeStamp)
      buff.append(field+":{"+solrTimeStamp+" TO *]")
      solrQuery.addFilterQuery(s"${field}:{${solrTimeStamp} TO *]")
    } else {
      buff.append(alias(a.name)+":{"+v+" TO *]")
    }
  }

  /**
   * Filter-query form of ">=": a >= 5 gives a:[5 TO *], with the same timestamp handling as ">".
   */
  def addGreaterThanEqualFilterToSolrQuery(a: Attribute, v: Any, solrQuery: SolrQuery): Unit = {
    if (a.dataType == TimestampType) {
      val solrTimeStamp = asSolrTimestamp(v)
      val field = alias(a.name)
      val groupByDateField = solrQuery.get(DATE_GROUP_BY_FIELD)
      if (groupByDateField != null) solrQuery.set(START_DATE_RANGE, solrTimeStamp)
      solrQuery.addFilterQuery(s"${field}:[${solrTimeStamp} TO *]")
    } else {
      solrQuery.addFilterQuery(s"${alias(a.name)}:[${v} TO *]")
    }
  }

  /**
   * Query form of ">=": appends the inclusive lower range to buff, and for timestamps also adds it
   * as an fq.
   */
  def addGreaterThanEqualToSolrQuery(a: Attribute, v: Any, solrQuery: SolrQuery, buff : StringBuilder): Unit = {
    if (a.dataType == TimestampType) {
      val solrTimeStamp = asSolrTimestamp(v)
      val field = alias(a.name)
      val groupByDateField = solrQuery.get(DATE_GROUP_BY_FIELD)
      if (groupByDateField != null) solrQuery.set(START_DATE_RANGE, solrTimeStamp)
      buff.append(field+":["+solrTimeStamp+" TO *]")
      solrQuery.addFilterQuery(s"${field}:[${solrTimeStamp} TO *]")
    } else {
      buff.append(alias(a.name)+":["+v+" TO *]")
    }
  }

  /**
   * A timestamp equality becomes a point range [t TO t]. A field whose schema metadata class is a
   * Solr text type goes into q, ANDed with any existing q other than *:*, so title = 'big cat'
   * sets q to title:"big cat". Every other field becomes an fq. Because text equality sets q,
   * inside an OR or NOT branch it makes that branch unhandled.
   */
  def addEqualToFilterToSolrQuery(a: Attribute, v: Any, solrQuery: SolrQuery): Unit = {
    if (a.dataType == TimestampType) {
      val solrFormat = asSolrTimestamp(v)
      solrQuery.addFilterQuery(s"${alias(a.name)}:[${solrFormat} TO ${solrFormat}]")
    } else {
      // The schema lookup uses the Spark column name, while the clause uses the aliased Solr field
      // name.
      if (schema.fieldNames.contains(a.name)) {
        val structField = schema(a.name)
        if (structField.metadata.contains("class")) {
          // this field has a particular class, such as solr.TextField or StrField
          if (SolrPushdownQuery.SOLR_TEXT_FIELD_TYPES.contains(structField.metadata.getString("class"))){
            val q = solrQuery.getQuery
            if (q != null && !q.isEmpty && !q.equals("*:*")) {
              solrQuery.setQuery(q + " AND " + alias(a.name) + ":" + SolrPushdownQuery.convertToSolrQueryString(v))
            } else {
              solrQuery.setQuery(alias(a.name) + ":" + SolrPushdownQuery.convertToSolrQueryString(v))
            }
          } else {
            solrQuery.addFilterQuery(alias(a.name) + ":" + SolrPushdownQuery.convertToSolrQueryString(v))
          }
        } else {
          solrQuery.addFilterQuery(alias(a.name) + ":" + SolrPushdownQuery.convertToSolrQueryString(v))
        }
      } else {
        solrQuery.addFilterQuery(alias(a.name) + ":" + SolrPushdownQuery.convertToSolrQueryString(v))
      }
    }
  }

  /**
   * Query form of equality: the text-field split isn't needed because everything goes into q, and
   * a timestamp again becomes a point range.
   */
  def addEqualToSolrQuery(a: Attribute, v: Any, solrQuery: SolrQuery, buff : StringBuilder): Unit = {
    if (a.dataType == TimestampType) {
      val solrFormat = asSolrTimestamp(v)
      buff.append(s"${alias(a.name)}:[${solrFormat} TO ${solrFormat}]")
    } else {
      buff.append(alias(a.name)+":"+SolrPushdownQuery.convertToSolrQueryString(v))
    }
  }

  /**
   * Longs of up to 13 characters are read as epoch millis and longer ones as microseconds:
   * 1500000000000 (13 digits) and 1500000000000000 (16 digits, divided by 1000) give the same
   * instant. Date values go through their Instant. Everything else is parsed from its string form
   * by DateUtils. Instants are formatted in UTC with ISO_INSTANT.
   */
  def asSolrTimestamp(v: Any): String = {
    v match {
      case lv: Long => {
        if (lv.toString.length <= 13) {
          // Millis upto the value 9999999999999L should contain 13 digits.
          DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(lv).atOffset(ZoneOffset.UTC))
        }
        else {
          // Convert micros to millis
          DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(TimeUnit.MILLISECONDS.convert(lv, TimeUnit.MICROSECONDS)).atOffset(ZoneOffset.UTC))
        }
      }
      case date: Date => {
        DateTimeFormatter.ISO_INSTANT.format(date.toInstant.atOffset(ZoneOffset.UTC))
      }
      case _ => new DateUtils(false).parseAndSolrFormat(v.toString).toString
    }
  }

  /**
   * Several filter queries become "(a AND b AND c)" and a single one is appended as it is; at
   * least one entry is expected, because fqs(0) throws on an empty array.
   */
  protected def appendFq(buf : StringBuilder, fqs : Array[String]) : StringBuilder = {
    // multiple filter queries are AND'ed together inside parentheses
    if (fqs.size > 1) {
      buf ++= "("
      buf ++= fqs.mkString(" AND ")
      buf ++= ")"
    } else {
      buf ++= fqs(0)
    }
  }

  /**
   * Maps each projection to an fl entry: a plain attribute gives its name, an alias over an
   * attribute gives "alias:field", a recognized Solr function UDF gives its own fl, and the score
   * UDF gives "alias:score". Anything else yields "". Example: (id, x AS myX) gives the sorted
   * array ["id", "myX:x"]. Any empty entry makes the result None, or throws when authzFilter is
   * set.
   */
  def buildFieldsFromProjectList(projectList: Seq[NamedExpression]) = {
    val fl : Array[String] = projectList.map(ne => {
      ne match {
        case a1: AttributeReference => a1.name
        case a2: Alias => {
          a2.child match {
            case udf: ScalaUDF =>
              val maybeSolrFunc = SolrPushdownStrategy.matchSolrFunc(udf.function.getClass.getName, udf.dataType, udf.children, a2.name)
              if (maybeSolrFunc.isDefined) {
                maybeSolrFunc.get.fl
              } else if (SolrPushdownStrategy.isSolrScoreUDF(udf.function)){
                // map the score UDF onto Solr's score pseudo-field
                a2.name+":score"
              } else {
                ""
              }
            case or: AttributeReference => a2.name+":"+or.name
            case x: Any => {
              logger.warn("un-handled alias here " + a2.name + " with child: " + a2.child + " of type " + a2.child.getClass.getName)
              ""
            }
          }
        }
        case _ => {
          logger.warn("un-handled project here " + ne + " of type " + ne.getClass.getName)
          ""
        }
      }
    }).sorted.toArray
    if (fl.filter(p => p.isEmpty).length == 0) {
      Some(fl)
    } else {
      // un-supported projections are refused when a row-level authorization filter is present
      if (authzFilter.isDefined)
        throw new IllegalStateException("Cannot combine un-supported projection "+projectList.mkString(", ")+" with row-level authorization filter "+authzFilter.get)

      logger.info("Project list "+projectList.mkString(", ")+" contains un-supported operations!")
      None
    }
  }

  /**
   * Fills the StringTemplate with limit, sort, the filter queries joined by "&", q and fields,
   * each only when present. Then each default_ parameter fills its attribute only when the
   * template has no value yet, so values taken from solrQuery win over defaults. The rendered text
   * is stored under the streaming-expression key, and the default_ keys and streaming_template are
   * dropped from the returned map.
   */
  def buildStreamingExpression(
      template: String,
      solrRelParams: Map[String,String],
      solrQuery: SolrQuery,
      limit: Option[Int]) : Map[String,String] =
  {
    val st = new ST(template)
    if (limit.isDefined)
      st.add("limit", limit.get)

    if (solrQuery.getSortField != null)
      st.add("sort", solrQuery.getSortField)

    // fq
    if (solrQuery.getFilterQueries != null && solrQuery.getFilterQueries.nonEmpty)
      st.add("filters", solrQuery.getFilterQueries.mkString("&"))

    if (StringUtils.isNoneEmpty(solrQuery.getQuery))
      st.add("q", solrQuery.getQuery)

    // fl
    if (solrQuery.getFields != null)
      st.add("fields", solrQuery.getFields)

    var defaultParamKeys = ListBuffer.empty[String]
    solrRelParams.foreach(next => {
      val k = next._1
      val v = next._2
      if (k.startsWith(STREAMING_TEMPLATE_PREFIX)) {
        defaultParamKeys += k
        val param = k.substring(STREAMING_TEMPLATE_PREFIX.length())
        if (st.getAttribute(param) == null)
          st.add(param, v) // just pass on any default params the user provides to the query if not handled
      }
    })

    val evaluatedExpr = st.render()
    // remove any default_ params and the streaming flag b/c they're not applicable from here on
    solrRelParams.
      updated(ConfigurationConstants.SOLR_STREAMING_EXPR, evaluatedExpr).
      -- (defaultParamKeys).
      - (STREAMING_TEMPLATE_PARAM)
  }

  /**
   * Builds a search-style streaming expression from the query. With no sort requested and no time
   * partitioning it uses random, e.g. random(coll, q="title:x", fl="id,title", rows="10").
   * Otherwise it uses search with sort defaulting to "score desc", appending score to fl when
   * sorting by a score the field list lacks. q is escaped by escapeQuotedParam so it survives
   * inside the double quotes.
   */
  def buildStreamingSelectExpression(
      provider: SolrDataFrameProvider,
      solrConf: SolrConf,
      version: String,
      collection: String,
      solrRelParams: Map[String,String],
      solrQuery: SolrQuery,
      limit: Int,
      textMatch: Boolean,
      sortDefined: Boolean): Map[String,String] = {

    // A comma list of collections may be replaced by a quoted partition list or by the collection
    // alias, depending on configuration and Solr version.
    var streamingCollection = SolrPushdownQuery.getCollectionToUseInStreaming(collection, solrConf, solrQuery, provider, version)
    val q = solrQuery.getQuery
    val escaped = SolrPushdownQuery.escapeQuotedParam(q)

    val rows = limit;

    var sort = "score desc" // default sort field
    if (solrQuery.getSortField != null) {
      sort = solrQuery.getSortField
    }

    var fl = "*"
    if (solrQuery.getFields != null) {
      fl = solrQuery.getFields
    }

    var defaultParamKeys = ListBuffer.empty[String]

    val expr = !sortDefined && !((solrRelParams contains "partition_by") && (solrRelParams("partition_by") == "time")) match {

      case true => {
        s"""random($streamingCollection, q="$escaped", fl="$fl", rows="$rows")""".stripMargin
      }
      case _ => {
        if (sort.contains("score") && !fl.contains("score")) {
          fl = fl.concat(",score")
        }

        s"""search($streamingCollection, q="$escaped", fl="$fl", rows="$rows", sort="$sort")""".stripMargin
      }
    }

    // remove any default_ params and the streaming flag b/c they're not applicable from here on
    solrRelParams.
      updated(ConfigurationConstants.SOLR_STREAMING_EXPR, expr).
      -- (defaultParamKeys).
      - (STREAMING_TEMPLATE_PARAM)
  }

  /**
   * Converts the query into relation options, merges additionalOpts underneath them, re-aliases
   * the field list, and for time partitioning replaces collection with the partitions
   * TimePartitioningQuery selects for the query's time range.
   */
  def buildSolrRelationOpts(
      zkhost: String,
      collection: String,
      solrQuery: SolrQuery,
      additionalOpts: Option[Map[String,String]],
      solrConf: SolrConf) : Map[String,String] = {

    var opts = queryToSolrRelationParameters(zkhost, collection, solrQuery)
    // In Map ++ the right operand wins, so keys derived from solrQuery override the same keys in
    // additionalOpts.
    opts = if (additionalOpts.isDefined) additionalOpts.get ++ opts else opts;

    // need to ensure any field updated in the original query that got aliased
    // gets included in the SolrRelation, such as id->myId
    if (opts.contains(SOLR_FIELD_PARAM)) {
      // Example: with aliasFieldMap myId -> id, an fl entry "myId" without its own alias is
      // rewritten to "myId:id", which reads Solr field id under column name myId.
      val queryFields = parseQueryFields(opts.get(SOLR_FIELD_PARAM).get.split(","))
      val fl = queryFields.map(f => {
        if (f.alias.isEmpty && aliasFieldMap.contains(f.name))
          f.name + ":" + alias(f.name)
        else
          f.fl
      }).mkString(",")
      opts = opts.updated(SOLR_FIELD_PARAM, fl)
    }

    if (solrConf.partitionBy.isDefined && solrConf.partitionBy.get == "time") {
      // A comma list of collections is passed explicitly as the candidate partitions; otherwise
      // TimePartitioningQuery works from the conf alone.
      var modifiedCollectionList = if (collection.indexOf(",") != -1) new TimePartitioningQuery(solrConf, solrQuery, Some(collection.split(",").toList)).getPartitionsForQuery()
      else new TimePartitioningQuery(solrConf, solrQuery).getPartitionsForQuery()

      return opts ++ Map("collection" -> modifiedCollectionList.mkString(","))
    }

    opts
  }

  /** Removes the superfluous IsNotNull(x) filter query if a filter using the field exists
    * or we are adding other ranged queries against the same field */
  def removeSuperfluousNotNullFilterQuery(solrQuery: SolrQuery) = {
    // Each fq is split at its first colon into (field, value). A value of [* TO *] is dropped when
    // q contains "field:" or another fq on the same field has a different value. Everything else
    // is kept, and the Set collapses duplicates. Example: {"a:[* TO *]", "a:{5 TO *]"} leaves
    // {"a:{5 TO *]"}.
    val fqs = solrQuery.getFilterQueries
    if (fqs != null && fqs.nonEmpty) {
      val fqList = fqs.map(filterQueryAsTuple)

      val fqSet = fqList.map(pair => {
        var fq: Option[String] = Some(pair._1 + ":" + pair._2)
        if (pair._2 == "[* TO *]") {
          // see if this field has a value assigned to it
          if (solrQuery.getQuery.contains(pair._1 + ":")) {
            // field has a value assigned to it, so remove this clause
            fq = None
          } else {
            // if a filter exists for this field besides this one, then this one can be
            // removed b/c the other filter is more restrictive
            fqList.foreach(u => {
              if (pair._1 == u._1 && pair._2 != u._2) {
                fq = None
              }
            })
          }
        }
        fq
      }).filter(_.isDefined)
      fqSet.map(fq => fq.get).toSet[String]
    } else {
      Set.empty[String]
    }
  }

  /**
   * Flattens q and the filter queries into one string. A q of null, empty or *:* is dropped, and
   * the surviving filter queries are sorted so the output is deterministic: q "title:x" with
   * filters {"b:2", "a:1"} gives "title:x AND a:1 AND b:2". With no filter queries, or none
   * surviving, q is returned as it is.
   */
  def combineQueryAndFilters(solrQuery: SolrQuery): String = {
    val fqs = solrQuery.getFilterQueries
    if (fqs == null || fqs.isEmpty)
      return solrQuery.getQuery

    val fqSet = removeSuperfluousNotNullFilterQuery(solrQuery)
    if (fqSet.isEmpty)
      return solrQuery.getQuery

    // stitch the q and fq's together into a single query string
    val queryBuilder = new StringBuilder
    val q = solrQuery.getQuery
    if (q != null && !q.isEmpty && !q.equals("*:*")) {
      queryBuilder ++= q
      queryBuilder ++= " AND "
    }

    queryBuilder ++= fqSet.toSeq.sorted.mkString(" AND ")
    queryBuilder.toString()
  }

  /**
   * Splits at the first colon: "a:b:c" gives ("a", "b:c"); a string without a colon makes
   * substring throw.
   */
  protected def filterQueryAsTuple(fq: String) = {
    val firstColonAt = fq.indexOf(':')
    (fq.substring(0, firstColonAt), fq.substring(firstColonAt+1))
  }

  /**
   * zkhost, collection and query are always set, while sort, fields and filters are set only when
   * present. Sort clauses and fields are mapped back to Solr field names through aliasFieldMap.
   * The filter queries are those left by removeSuperfluousNotNullFilterQuery, joined by commas in
   * set iteration order.
   */
  def queryToSolrRelationParameters(
      zkhost: String,
      collection: String,
      solrQuery: SolrQuery): Map[String, String] =
  {
    val sort = solrQuery.getSortField
    val optsMap = mutable.Map[String,String](
      "zkhost" -> zkhost,
      "collection" -> collection,
      "query" -> solrQuery.getQuery)

    val sortOpt = if (sort != null && !sort.isEmpty) sort else ""
    if (sortOpt.nonEmpty) {
      val sortClauses = SolrRelation.parseSortParamFromString(sortOpt)
      // Example: "myId asc" with myId aliased to id becomes "id asc".
      val sortParamString = sortClauses.map(s => alias(s.getItem)+" "+s.getOrder).mkString(",")
      optsMap += ("sort" -> sortParamString)
    }

    if (solrQuery.getFields != null) {
      // if a field is aliased in the original query and from Solr's perspective,
      // then we need to alias it appropriately in the new query we're building
      val queryFields = parseQueryFields(solrQuery.getFields.split(","))
      val fl = queryFields.map(f => {
        if (f.alias.isEmpty && aliasFieldMap.contains(f.name))
          f.name+":"+alias(f.name)
        else
          f.fl
      }).mkString(",")
      optsMap += ("fields" -> fl)
    }

    val fqSet = removeSuperfluousNotNullFilterQuery(solrQuery);
    if (fqSet.nonEmpty) {
      optsMap += (ConfigurationConstants.SOLR_FILTERS_PARAM -> fqSet.mkString(","))
    }

    val opts = optsMap.toMap
    logger.debug("Converted "+solrQuery+" to opts: "+opts.mkString(","))

    opts
  }

  /**
   * Returns the first equality or In leaf, searching left before right through And and Or, whose
   * field has a Solr text class in the schema's metadata. Leaves under Not and all other shapes
   * give None. The schema read at the top only logs a failure, and matchTextFilter reads the
   * schema again.
   */
  def findFilterOnTextField(predicate: Expression, solrRel: SolrRelation): Option[Expression] = {

    try {
      solrRel.schema
    } catch {
      case e : Exception =>
        logger.warn("Failed to get schema for SolrRelation with options " + solrRel.parameters.mkString(",") + " due to: " + e)
    }

    predicate match {
      case And(left, right) => {
        val leftFS = findFilterOnTextField(left, solrRel)
        if (leftFS.isDefined)
          return leftFS;

        val rightFS = findFilterOnTextField(right, solrRel)
        if (rightFS.isDefined)
          return rightFS;

        None
      }
      case Or(left, right) => {
        val leftFS = findFilterOnTextField(left, solrRel)
        if (leftFS.isDefined)
          return leftFS;

        val rightFS = findFilterOnTextField(right, solrRel)
        if (rightFS.isDefined)
          return rightFS;
        None
      }
      case EqualTo(left: Attribute, right: Literal) => matchTextFilter(solrRel.schema, left.name, predicate)
      case EqualTo(left: Literal, right: Attribute) => matchTextFilter(solrRel.schema, right.name, predicate)
      case In(left : AttributeReference, list) => matchTextFilter(solrRel.schema, left.name, predicate)
      case _ => {
        logger.debug("No filter on text field found in predicate: "+predicate.toJSON)
        None
      }
    }
  }

  /**
   * Returns the first Not(IsNull(attribute)) found through And and Or, searching left before
   * right, as the whole Not expression; any other Not or leaf gives None.
   */
  def hasNotIsNull(predicate: Expression) : Option[Expression] = {
    predicate match {
      case And(left, right) => {
        val nnl = hasNotIsNull(left)
        if (nnl.isDefined)
          return nnl
        hasNotIsNull(right)
      }
      case Or(left, right) => {
        val nnl = hasNotIsNull(left)
        if (nnl.isDefined)
          return nnl
        hasNotIsNull(right)
      }
      case Not(child) => child match {
        case IsNull(left: Attribute) => {
          return Some(predicate)
        }
        case _ => None
      }
      case _ => None
    }
  }

  /**
   * StructType.apply throws IllegalArgumentException for an unknown name, which is caught and
   * yields None; a known field without a class in its metadata also gives None.
   */
  def matchTextFilter(schema: StructType, attrName: String, expr: Expression): Option[Expression] = {
    try {
      val structField: StructField = schema(attrName)
      if (structField.metadata.contains("class")) {
        // this field has a particular class, such as solr.TextField or StrField
        if (SolrPushdownQuery.SOLR_TEXT_FIELD_TYPES.contains(structField.metadata.getString("class"))) {
          logger.debug("Found filter on Solr text field " + attrName + ": " + structField + " with metadata: " + structField.metadata )
          return Some(expr)
        }
      }
    } catch {
      case ia : IllegalArgumentException => logger.debug(attrName+" not found in schema")
    }
    None
  }

  /**
   * True when any comparison leaf reachable through And and Or compares a timestamp-typed field,
   * bare or under a Cast, with a literal. The type check uses the schema held by this class rather
   * than solrRel's, which is only read to log a failure.
   */
  def findTimestampOnField(predicate: Expression, solrRel: SolrRelation): Boolean = {

    try {
      solrRel.schema
    } catch {
      case e : Exception =>
        logger.debug("Failed to get schema for SolrRelation with options " + solrRel.parameters.mkString(",") + " due to: " + e)
    }

    if (predicate.isInstanceOf[And]) {
      val and = predicate.asInstanceOf[And]
      return findTimestampOnField(and.left, solrRel) || findTimestampOnField(and.right, solrRel)
    } else if (predicate.isInstanceOf[Or]) {
      val or = predicate.asInstanceOf[Or]
      return findTimestampOnField(or.left, solrRel) || findTimestampOnField(or.right, solrRel)
    }

    // The attribute-specific EqualTo cases come before the generic Expression ones, which then
    // only handle casts and attribute references through checkTimestampInExpr.
    val filterOnTimestamp : Boolean = predicate match {
      case GreaterThanOrEqual(left, right: Literal) => checkTimestampInExpr(schema, left)
      case GreaterThan(left, right: Literal) => checkTimestampInExpr(schema, left)
      case LessThanOrEqual(left, right: Literal) => checkTimestampInExpr(schema, left)
      case LessThan(left, right: Literal) => checkTimestampInExpr(schema, left)
      case EqualTo(left: Attribute, right: Literal) => checkTimestampAttribute(schema, left.name)
      case EqualTo(left: Literal, right: Attribute) => checkTimestampAttribute(schema, right.name)
      case EqualTo(left: Expression, right: Literal) => checkTimestampInExpr(schema, left)
      case EqualTo(left: Literal, right: Expression) => checkTimestampInExpr(schema, right)
      case _ => {
        logger.debug("No timestamp match here: "+predicate+" for type: "+predicate.getClass)
        false
      }
    }

    logger.debug("Found timestamp filter "+filterOnTimestamp+" in predicate: "+predicate.toJSON)

    filterOnTimestamp
  }

  /**
   * Only a Cast directly over an attribute, or a bare AttributeReference, is checked; any other
   * expression gives false.
   */
  def checkTimestampInExpr(schema: StructType, expr: Expression): Boolean = {
    logger.debug("checkTimestampInExpr? "+expr.toJSON);
    expr match {
      case c: Cast if c.child.isInstanceOf[Attribute] => checkTimestampAttribute(schema, c.child.asInstanceOf[Attribute].name)
      case ar: AttributeReference => checkTimestampAttribute(schema, ar.name)
      case _ => false
    }
  }

  /**
   * Both conditions are needed because StructType.apply throws for an unknown field name.
   */
  def checkTimestampAttribute(schema: StructType, name: String): Boolean = {
    schema.fieldNames.contains(name) && schema.apply(name).dataType.equals(TimestampType)
  }

  /**
   * Estimates the number of group-by buckets from cardinalities that getCardinality returns, keyed
   * by field and by the sorted "|"-joined key, e.g. group by b, a gives "a|b". More than four
   * grouping expressions gives None, and each expression must be an AttributeReference or the cast
   * throws. Example: a=100 and b=50 give a product of 5000; with a threshold of 5500 the gap is
   * about 9%, so 5500 is returned.
   */
  def estimateBucketCount(provider: SolrDataFrameProvider, groupingExpressions: Seq[Expression], solrRel: SolrRelation, solrQuery: SolrQuery, bucketSizeLimitThreshold: Long) : Option[Long] = {

    // Sanity check - if there are too many grouping expressions, don't bother executing the query
    if (groupingExpressions.size > 4)
      return None

    val groupByUniqKey = groupingExpressions.map(e => e.asInstanceOf[AttributeReference].name).distinct.sorted.mkString("|")
    val hll = 0.4f
    val groupByCardinality = provider.getCardinality(solrRel, solrQuery, hll, groupByUniqKey, groupingExpressions, None)
    val bucketsEst : Option[Long] = if (groupByCardinality.size > 1) {
      // TODO: try using numFound if all fields are single-valued
      var unique = 1L
      // The product over the individual fields, excluding the combined key, is an upper bound on
      // distinct combinations.
      groupByCardinality.filter(kvp => kvp._1 != groupByUniqKey).foreach(kvp => unique *= kvp._2)

      if (unique < bucketSizeLimitThreshold)
        Some(unique)
      else {
        // bsl exceeded threshold so take the min unique count from above of any individual group by field
        val minUnique = Math.min(unique, groupByCardinality.getOrElse(groupByUniqKey, unique))
        Some(Math.max(minUnique, 100L))
      }
    } else if (groupByCardinality.size == 1) {
      Some(groupByCardinality.head._2)
    } else {
      None
    }

    logger.debug("Found "+bucketsEst+" possible buckets for groupBy: "+groupByCardinality.mkString(", "))

    // if the estimate is within 10% below the threshold, use the threshold instead
    if (bucketsEst.isDefined && bucketsEst.get < bucketSizeLimitThreshold) {
      val diff = bucketSizeLimitThreshold - bucketsEst.get
      val pctDiff = diff.toDouble / bucketSizeLimitThreshold.toDouble
      if (pctDiff <= 0.1d) {
        return Some(bucketSizeLimitThreshold)
      }
    }

    bucketsEst
  }

  /**
   * Returns the project list of the first Project found, checking the node itself and then each
   * child depth-first in child order; None when no Project exists.
   */
  def findProjectInPlan(plan: LogicalPlan) : Option[Seq[NamedExpression]] = {
    plan match {
      case project: Project => Some(project.projectList)
      case _ => {
        plan.children.foreach(c => {
          val foundIt = c match {
            case project: Project => Some(project.projectList)
            case _ => findProjectInPlan(c)
          }
          if (foundIt.isDefined)
            return foundIt
        })
        None
      }
    }
  }

  /**
   * Handles four plan shapes over a SolrRelation: Project over Filter, Project alone, Filter alone
   * and the bare relation. Any other shape returns all None. The result is all Some or all None: a
   * SQL-backed relation, an untranslatable filter or an unsupported projection gives all None.
   * initSolrConf runs first in every shape so authzFilter is set before translation.
   */
  def getSelectArgsFromPlan(provider: SolrDataFrameProvider, plan: LogicalPlan) : (Option[SolrQuery], Option[SolrConf], Option[SolrRelation]) = {
    var solrQueryOpt: Option[SolrQuery] = None
    var solrConfOpt : Option[SolrConf] = None
    var solrRelationOpt : Option[SolrRelation] = None
    plan match {
      case Project(_, Filter(_, lr @ LogicalRelation(solrRel: SolrRelation, _, _, _))) => {

        val maybeSolrConf = initSolrConf(solrRel, provider)
        if (maybeSolrConf.isEmpty) return (None, None, None);
        val solrConf = maybeSolrConf.get
        val collection = solrRel.collection
        val zkhost = solrConf.getZkHost.get
        val solrQuery = provider.buildQuery(solrConf)
        // In this shape the Project's only child is the Filter whose condition becomes q.
        val pushedToSolr = applyPredicateExpressionAsQuery(Some(plan.children.head.asInstanceOf[Filter].condition), solrQuery)
        if (pushedToSolr) {
          val maybeQueryFields = buildFieldsFromProjectList(plan.asInstanceOf[Project].projectList)
          if (maybeQueryFields.isEmpty) {
            // can't handle some of the expressions in the generated projection
            return (None, None, None);
          } else {
            // distinct keeps a field listed twice in the projection from being added to fl twice.
            maybeQueryFields.get.distinct.foreach(f => solrQuery.addField(f))
          }
          solrQueryOpt = Some(solrQuery)
          solrConfOpt = maybeSolrConf
          solrRelationOpt = Some(solrRel)
        } else {
          // no push down of filters, so ...
          return (None, None, None);
        }
      }
      case Project(_, lr @ LogicalRelation(solrRel: SolrRelation, _, _, _)) => {

        val maybeSolrConf = initSolrConf(solrRel, provider)
        if (maybeSolrConf.isEmpty) return (None, None, None);
        val solrConf = maybeSolrConf.get
        val collection = solrRel.collection
        val zkhost = solrConf.getZkHost.get
        val solrQuery = provider.buildQuery(solrConf)

        val maybeQueryFields = buildFieldsFromProjectList(plan.asInstanceOf[Project].projectList)
        if (maybeQueryFields.isEmpty) {
          // can't handle some of the expressions in the generated projection
          return (None, None, None);
        } else {
          maybeQueryFields.get.distinct.foreach(f => solrQuery.addField(f))
        }
        solrQueryOpt = Some(solrQuery)
        solrConfOpt = maybeSolrConf
        solrRelationOpt = Some(solrRel)
      }
      case Filter(_, lr @ LogicalRelation(solrRel: SolrRelation, _, _, _)) if lr.output != null => {

        val maybeSolrConf = initSolrConf(solrRel, provider)
        if (maybeSolrConf.isEmpty) return (None, None, None);
        val solrConf = maybeSolrConf.get

        val collection = solrConf.getCollection.get
        val zkhost = solrConf.getZkHost.get
        val solrQuery = provider.buildQuery(solrConf)

        // Set the fields in the event none are set in the query
        val currentFields = solrQuery.getFields
        // The relation's output columns become fl only when buildQuery set no fields.
        if (currentFields == null) {
          lr.output.map(attr => attr.asInstanceOf[AttributeReference].name).distinct.foreach(field => {
            logger.debug(s"Adding field to SolrQuery to $collection: $field")
            solrQuery.addField(field)
          })
        }

        val pushedToSolr = applyPredicateExpressionAsQuery(Some(plan.children.head.asInstanceOf[Filter].condition), solrQuery)
        if (pushedToSolr) {
          solrQueryOpt = Some(solrQuery)
          solrConfOpt = maybeSolrConf
          solrRelationOpt = Some(solrRel)
        } else {
          // no push down of filters, so ...
          return (None, None, None);
        }
      }
      case LogicalRelation(solrRel: SolrRelation, _, _, _) if plan.output != null => {

        val maybeSolrConf = initSolrConf(solrRel, provider)
        if (maybeSolrConf.isEmpty) return (None, None, None);
        val solrConf = maybeSolrConf.get

        val collection = solrRel.collection
        val zkhost = solrConf.getZkHost.get
        val solrQuery = provider.buildQuery(solrConf)

        // Set the fields in the event none are set in the query
        val currentFields = solrQuery.getFields
        if (currentFields == null) {
          plan.output.map(attr => attr.asInstanceOf[AttributeReference].name).distinct.foreach(field => {
            logger.debug(s"Adding field to SolrQuery to $collection: $field")
            solrQuery.addField(field)
          })
        }

        solrQueryOpt = Some(solrQuery)
        solrConfOpt = maybeSolrConf
        solrRelationOpt = Some(solrRel)
      }
      case _ => logger.debug("Plan not supported: "+plan)
    }

    (solrQueryOpt, solrConfOpt, solrRelationOpt)
  }

  /**
   * Translates a HAVING condition into streaming-expression functions, e.g. c > 10 AND
   * isnotnull(c), with c referring to count(*), gives "gt(count(*),10)". And drops a side that
   * translates to "", but Or requires both sides. Anything untranslatable throws MatchError.
   */
  def havingFilter(filter : Expression, aggs: Seq[Agg]) : String = {
    filter match {
      case and: And => {
        val lhs = havingFilter(and.left, aggs)
        val rhs = havingFilter(and.right, aggs)
        if (!rhs.isEmpty && !lhs.isEmpty) {
          "and("+lhs+", "+rhs+")"
        } else if (rhs.isEmpty) {
          lhs
        } else {
          rhs
        }
      }
      case or: Or => {
        val lhs = havingFilter(or.left, aggs)
        val rhs = havingFilter(or.right, aggs)
        if (!rhs.isEmpty && !lhs.isEmpty) {
          "or("+lhs+", "+rhs+")"
        } else {
          // a side that can't be translated can't be dropped, so the aggregation is left to Spark
          throw new MatchError(or)
        }
      }
      case LessThan(left: Attribute, right: Literal) => havingFuncRef("lt", left, right.value, aggs)
      case LessThan(left: Cast, right: Literal) if left.child.isInstanceOf[Attribute] => havingFuncRef("lt", left.child.asInstanceOf[Attribute], right.value, aggs)
      case LessThanOrEqual(left: Attribute, right: Literal) => havingFuncRef("lteq", left, right.value, aggs)
      case LessThanOrEqual(left: Cast, right: Literal) if left.child.isInstanceOf[Attribute] => havingFuncRef("lteq", left.child.asInstanceOf[Attribute], right.value, aggs)
      case GreaterThan(left: Attribute, right: Literal) => havingFuncRef("gt", left, right.value, aggs)
      case GreaterThan(left: Cast, right: Literal) if left.child.isInstanceOf[Attribute] => havingFuncRef("gt", left.child.asInstanceOf[Attribute], right.value, aggs)
      case GreaterThanOrEqual(left: Attribute, right: Literal) => havingFuncRef("gteq", left, right.value, aggs)
      case GreaterThanOrEqual(left: Cast, right: Literal) if left.child.isInstanceOf[Attribute] => havingFuncRef("gteq", left.child.asInstanceOf[Attribute], right.value, aggs)
      case EqualTo(left: Attribute, right: Literal) => havingFuncRef("eq", left, right.value, aggs)
      case EqualTo(left: Cast, right: Literal) if left.child.isInstanceOf[Attribute] => havingFuncRef("eq", left.child.asInstanceOf[Attribute], right.value, aggs)
      case EqualTo(left: Literal, right: Attribute) => havingFuncRef("eq", right, left.value, aggs)
      case Not(child) => "not("+havingFilter(child, aggs)+")"
      // the null checks Spark adds beside a comparison; an AND drops them
      case IsNotNull(_) => ""
      // untranslatable: the strategy turns a MatchError into no pushdown
      case _ => throw new MatchError(filter)
    }
  }

  /**
   * An attribute whose name equals an Agg's refStr is replaced by that aggregate's function text;
   * otherwise the column name is used, and the value is inserted through its string form.
   */
  def havingFuncRef(op: String, a: Attribute, v: Any, aggs: Seq[Agg]) : String = {
    val agg = aggs.find(p => p.refStr == a.name)
    if (agg.isDefined) {
      op + "(" + agg.get.func + "," + v + ")"
    } else {
      op + "(" + a.name + "," + v + ")"
    }
  }

  /**
   * A positive per-collection setting wins. With no grouping, the global threshold, 30,000,000 by
   * default, is used. Otherwise the estimate is used, falling back to the threshold. A
   * RuntimeException from the estimate gives None, but the configuration reads and
   * getCollection.get happen outside the try.
   */
  def getBucketSizeLimit(provider: SolrDataFrameProvider, solrRel: SolrRelation, query: SolrQuery, groupingExpressions: Seq[Expression]) : Option[Long] = {
    val bucketSizeLimitThreshold = provider.getConfiguration.getLong("fusion.sql.bucket_size_limit.threshold", 30000000L)
    val tableBucketSizeLimit = provider.getConfiguration.getLong("fusion.sql.bucket_size_limit."+solrRel.conf.getCollection.get, -1L)
    try {
      if (tableBucketSizeLimit > 0L) {
        Some(tableBucketSizeLimit)
      } else if (groupingExpressions.isEmpty) {
        Some(bucketSizeLimitThreshold)
      } else {
        Some(estimateBucketCount(provider, groupingExpressions, solrRel, query, bucketSizeLimitThreshold).getOrElse(bucketSizeLimitThreshold))
      }
    } catch {
      case rte : RuntimeException => {
        logger.debug("Failed to estimate cardinality for query due to: "+rte+", can't pushdown the aggregation to Solr")
        None
      }
    }
  }
}

object SolrPushdownQuery extends LazyLogging {

  /**
   * Equality on these classes goes into q instead of fq, and findFilterOnTextField looks for them.
   */
  val SOLR_TEXT_FIELD_TYPES = Seq("solr.TextField","solr.SortableTextField", "solr.PreAnalyzedField")
  /**
   * The lookbehinds match % and _ only when not preceded by a backslash; the escaped forms are
   * matched separately so they can be unescaped afterwards.
   */
  val SQL_WILDCARD_REGEX = Pattern.compile("(?<!\\\\)%")
  val ESCAPED_SQL_WILDCARD_REGEX = Pattern.compile("\\\\%")
  val SQL_SINGLE_WILDCARD_REGEX = Pattern.compile("(?<!\\\\)_")
  val ESCAPED_SQL_SINGLE_WILDCARD_REGEX = Pattern.compile("\\\\_")
  /**
   * Matches an odd-length run of backslashes that is not itself preceded by a backslash and is
   * followed by a double quote or the end of the string.
   */
  val ODD_BACKSLASHES_BEFORE_QUOTE_REGEX = Pattern.compile("(?<!\\\\)((\\\\\\\\)*\\\\)(?=\"|$)")

  /**
    * Escapes a query for a q="..." parameter of a streaming expression. Its double quotes are
    * backslash-escaped. The expression parser takes a backslash as escaping the next character but
    * unescapes only \", so other backslashes stay as they are, and an odd run of them before a quote
    * or at the end gets one more, else it would escape that quote and close the string early.
    */
  def escapeQuotedParam(q: String): String =
    // Example: a\"b (one backslash) gets a second backslash from the first replacement, and the
    // quote is then escaped, giving a followed by three backslashes, a quote and b.
    ODD_BACKSLASHES_BEFORE_QUOTE_REGEX.matcher(q).replaceAll("$1\\\\").replaceAll("\"", "\\\\\"")

  /**
   * Values are picked by field name through fieldIndex, which throws for a name the row lacks, so
   * the result follows the schema's field order and types.
   */
  def castRowValues(row: Row, schema: StructType): Row = {
    val listBuffer = ListBuffer.empty[Any]
    schema.fields.foreach(field => {
      val oldValue = row.get(row.fieldIndex(field.name))
      val newValue = processFieldValue(oldValue, field.dataType, false)
      listBuffer += newValue
    })
    Row(listBuffer.toArray:_*)
  }

  /**
   * A single collection is returned unchanged. For a comma list, either the configuration flag or
   * Solr 7.7 or later leads to the partitions chosen by TimePartitioningQuery, wrapped in double
   * quotes so the comma list stays one argument of the expression. Otherwise the collection alias
   * is used, and .get throws when there is none.
   */
  def getCollectionToUseInStreaming(collection: String, solrConf: SolrConf, solrQuery: SolrQuery, provider: SolrDataFrameProvider, solrVersion: String): String = {
    var streamingCollection: String = collection

    if (collection.indexOf(",") != -1) {
      var allowMultipleCollectionsInStreamingExpr = provider.getConfiguration.getBoolean("fusion.sql.allow_multiple_coll_streaming", false)
      val solrVersionAtleast77 = SolrSupport.isSolrVersionAtleast(solrVersion, 7, 7, 0);

      if (allowMultipleCollectionsInStreamingExpr || solrVersionAtleast77) {
        var timePartitiionQuery = new TimePartitioningQuery(solrConf, solrQuery, Some(collection.split(",").toList))
        streamingCollection = "\"" + timePartitiionQuery.getPartitionsForQuery().mkString(",") + "\""
      } else {
        streamingCollection = solrConf.getCollectionAlias.get
      }
    }

    streamingCollection
  }

  /**
    * Process SQL wildcards (% and _) and replace them with Solr's `*` and `?` wildcards.
    *
    * @param v Value
    * @return Processed value with `*` in place of non-escaped `%` and `?` in place of non-escaped `_` characters.
    */
  def processSqlWildcards(v: Any): String = {
    // Unescaped wildcards are replaced before escapes are removed; reversing the order would turn
    // \% into % and then into *. Example: 50\%_off% becomes 50\%?off* and then 50%?off*.
    val queryValString = String.valueOf(v)
    val wildcardlessQuery = SQL_WILDCARD_REGEX.matcher(queryValString).replaceAll("*")
    val singleWildcardlessQuery = SQL_SINGLE_WILDCARD_REGEX.matcher(wildcardlessQuery).replaceAll("?")
    val unescapedQuery = ESCAPED_SQL_WILDCARD_REGEX.matcher(singleWildcardlessQuery).replaceAll("%")
    ESCAPED_SQL_SINGLE_WILDCARD_REGEX.matcher(unescapedQuery).replaceAll("_")
  }

  /**
   * Example: "dark blue" becomes "\"dark blue\"", while "abc" and "(a OR b)" are returned
   * unchanged.
   */
  def convertToSolrQueryString(queryVal: Any): String = {
    val queryValString = String.valueOf(queryVal)
    if (shouldBePhraseQuery(queryValString)) {
      "\"" + queryValString + "\""
    } else {
      queryValString
    }
  }

  /**
   * True only when the text contains whitespace and is not wrapped in parentheses, so
   * parenthesized groups like "(a OR b)" pass through as Solr syntax.
   */
  def shouldBePhraseQuery(v: Any): Boolean = {
    val queryValueString = v.toString
    val surroundedByParens = queryValueString.startsWith("(") && queryValueString.endsWith(")")
    val containsSpaces = StringUtils.containsWhitespace(queryValueString)
    !surroundedByParens && containsSpaces
  }
}
