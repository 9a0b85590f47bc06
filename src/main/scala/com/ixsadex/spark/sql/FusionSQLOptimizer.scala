package com.ixsadex.spark.sql

import java.security.AccessControlException
import java.util.Locale

import com.ixsadex.spark.util.ConfigurationConstants._
import com.ixsadex.spark.SolrRelation
import org.apache.hadoop.security.UserGroupInformation
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.{DataFrame, functions}

import scala.collection.mutable

class FusionSQLOptimizer(
  val plan: LogicalPlan,
  val solrRel: SolrRelation,
  val projectList: Seq[NamedExpression],
  val solrFuncs: Seq[SolrFunc],
  val limit: Option[Int] = None,
  val order: Option[Seq[SortOrder]] = None,
  val predicate: Option[Expression] = None)
  extends SolrPushdownQuery(solrRel) {

  var validate:Boolean = false

  /**
   * This mutates this instance and returns it so the call can be chained before pushdownToSolr.
   */
  def validateOnly() : FusionSQLOptimizer = {
    validate = true
    this
  }

  def pushdownToSolr(provider: SolrDataFrameProvider, output: Seq[Attribute]): Option[DataFrame] = {

    logger.info(s"solrRel: $solrRel, projectList: $projectList, limit: $limit, order: $order, predicate: $predicate")

    // a limit of 0 just returns an empty DF
    if (limit.isDefined && limit.get == 0) {
      // A limit of 0 short-circuits before any Solr configuration, authorization or query building
      // is done.
      return Some(provider.emptyDataFrame)
    }

    // 25000 is the default row count passed to the select expression and to querySolr when no
    // limit is given.
    var limitSet: Int = 25000
    if (limit.isDefined) {
      limitSet = limit.get
    }

    // A relation that was already optimized is not pushed down a second time.
    if (solrRel.optimizedPlan) {
      logger.debug(s"SolrRelation is already optimized, conf=${solrRel.conf}")
      return None
    }

    // general rule of thumb is if we don't understand it, don't push it to Solr
    val maybeSolrConf = initSolrConf(solrRel, provider)
    if (maybeSolrConf.isEmpty)
      return None

    val solrConf = maybeSolrConf.get
    val collection = solrRel.collection
    val zkhost = solrConf.getZkHost.get
    val authz = provider.getAuthzFilter(zkhost, collection, solrConf.getCollectionAlias)
    // When authorization is invalid, the result is an empty frame rather than None.
    if (!authz.isValid)
      return Some(provider.emptyDataFrame)

    val authzFilter = authz.fq
    val textMatch = if (predicate.isDefined) findFilterOnTextField(predicate.get, solrRel) else None
    val timestampMatch = if (predicate.isDefined) findTimestampOnField(predicate.get, solrRel) else false
    val solrQueryUDF = if (predicate.isDefined) findSolrQueryUDF(predicate.get) else None

    logger.debug(s"FusionSQLOptimizer config: ${solrConf}, authzFilter: ${authzFilter}, predicate: ${predicate}, textMatch: ${textMatch}, timestampMatch: ${timestampMatch}, solrQueryUDF: ${solrQueryUDF}")

    // TODO: add support for _query_ UDF pushdown

    val solrQuery = provider.buildQuery(solrConf)

    // A predicate that cannot be expressed as a Solr query prevents any pushdown.
    if (applyPredicateExpressionAsQuery(predicate, solrQuery)) {
      logger.debug(s"After processing predicate ${predicate}, query: ${solrQuery}")
    } else {
      return None
    }

    // don't expect to see _stateVer_ for pushdown queries
    solrQuery.remove("_stateVer_")

    // drop superfluous not-null filter queries
    val fqSet = removeSuperfluousNotNullFilterQuery(solrQuery)
    if (fqSet.nonEmpty) {
      logger.debug("fqSet: " + fqSet.mkString(" && "))
      // need to remove all and re-apply
      solrQuery.remove("fq")
      fqSet.foreach(fq => solrQuery.addFilterQuery(fq))
    }

    // order by
    if (order.isDefined) {
      val sortOrder = order.get.map(s => {
        logger.info(s"sort by: ${s.child} of type ${s.child.getClass.getName}")
        s.child match {

          case attr: AttributeReference =>
            val attrName = attr.name

            var sortClause: Option[String] = None
            // The loop does not stop at the first match, so if several SolrFuncs share this alias,
            // the last one supplies the sort clause.
            for (f <- solrFuncs) {
              if (attrName == f.alias) {
                sortClause = Some(f.sort(s.direction))
              }
            }

            if (sortClause.isDefined)
              sortClause.get
            else
              alias(attrName) + " " + s.direction.sql.toLowerCase(Locale.US)

          // A UDF that is not the score UDF yields an empty clause, which the filter below drops
          // from the sort string.
          case udf: ScalaUDF =>
            val func = udf.function
            if (SolrPushdownStrategy.isSolrScoreUDF(func)) {
              "score" + " " + s.direction.sql.toLowerCase(Locale.US)
            } else {
              ""
            }
          // TODO: other things like Cast also needed here ....
          case _ =>
            s.child.sql + " " + s.direction.sql.toLowerCase(Locale.US)
        }
      }).filterNot(s => s.isEmpty).mkString(",")
      solrQuery.set("sort", sortOrder)
    }

    if (textMatch.isDefined)
      logger.debug(s"Constructed SolrQuery ${solrQuery} for plan with text match predicate: ${textMatch.get}")

    if (timestampMatch)
      logger.debug(s"Constructed SolrQuery ${solrQuery} for plan with timestamp predicate")

    val additionalOpts = mutable.Map.empty[String,String]

    // process any literal projections in different stage than fields from solr attached to a sort clause for ease of processing
    val projectGroups = projectList.groupBy(ne => {
      ne match {
         // Only aliases of integer literals are kept out of the Solr field list. They are added
         // back as columns after the query returns.
         case alias:Alias if !(IntegerLiteral.unapply(alias.child).isEmpty) =>
           "literals"
         case _ =>
           "attrs"
      }
    })
    logger.debug(s"Project groups: ${projectGroups} ")

    // In validate mode only the max-scan-rows check runs. The result is always None, so validation
    // never pushes a query down.
    if (validate) {
      checkMaxScanRows(provider, buildSolrRelationOpts(zkhost, collection, solrQuery, None, solrConf))
      // validation only, so don't push down
      None
    } else {
      // individual fields
      if (projectGroups.get("attrs").nonEmpty) {
        val maybeQueryFields = buildFieldsFromProjectList(projectGroups.get("attrs").get)
        // if it is decided that we can't push down the individual fields then we can't push the query at all.
        if (maybeQueryFields.isEmpty) {
          // Even when the fields cannot be pushed down, an unlimited query still runs the
          // max-scan-rows check before the method gives up.
          if (limit.isEmpty)
            checkMaxScanRows(provider, buildSolrRelationOpts(zkhost, collection, solrQuery, None, solrConf))
          return None
        } else {
          val fieldBulder = new mutable.StringBuilder
          for (a <- maybeQueryFields.get) {
            if (fieldBulder.length > 0) fieldBulder.append(",")
            // fields without a ':' are mapped to their alias when it differs from the field name

            if (a.indexOf(":") == -1) {
              if (a.equals(alias(a))) {
                fieldBulder.append(a)
              } else {
                fieldBulder.append(a + ":" + alias(a))
              }
            } else {
              fieldBulder.append(a)
            }
          }

          additionalOpts += ("fields" -> fieldBulder.toString())
          solrQuery.setFields(fieldBulder.toString())

          // A field returned under another name, written as "field:alias", is also requested under
          // its alias when the sort clause contains that alias. This lets Solr sort on it. The
          // match is a substring test on the whole sort string.
          if (solrQuery.get("sort") != null) {
            // Get the fields that have sort
            solrQuery.getFields.split(",").foreach(f => {
              if (f.indexOf(":") != -1) {
                val parts = f.split(":")
                if (solrQuery.get("sort").contains(parts(1))) {
                  solrQuery.setFields(solrQuery.getFields + "," + parts(1))
                }
              }
            })
          }

          val schemaBuilder = new mutable.StringBuilder
          for(f <- maybeQueryFields.get) {
            if (f.indexOf(":") != -1) {
              val parts = f.split(":")
              if (schemaBuilder.length > 0 && !parts(0).equals("UDF")) schemaBuilder.append(",")
              if (parts(0).equals("UDF")) {
                //TODO: need to add logic to determine the type of the UDF field
              } else if (parts(1).contains("(")) {
                // function expressions: use the given type if present, else long
                if (parts.length == 3) {
                  schemaBuilder.append(parts(0) + ":" + parts(2))
                } else {
                  schemaBuilder.append(parts(0) + ":\\\"" + "long"+ "\\\"")
                }
              }  else if (parts(1).equals("score")) {
                schemaBuilder.append(parts(0) + ":\\\"" + "double"+ "\\\"")
              } else {
                schemaBuilder.append(parts(0) + ":" + getJsonType(schema(parts(1)).dataType))
              }
            } else {
              if (schemaBuilder.length > 0) schemaBuilder.append(",")
              schemaBuilder.append(f + ":" + getJsonType(schema(f).dataType))
            }
          }
          additionalOpts += (SCHEMA -> schemaBuilder.toString())
        }
      } else {
        // select::: count(1), MAX(id), min(id), SUM(cost_i), avg(cost_i)
        solrQuery.setFields(plan.output.map(f => {
          if (alias(f.name).equals(f.name)) {
            s"${f.name}"
          } else {
            s"${f.name}:${alias(f.name)}" // alias
          }
        }).mkString(","))
        val fieldSchema = plan.output.map(f => {
          s"${f.name}:${getJsonType(schema(f.name).dataType)}"
        }).mkString(",")
        additionalOpts += (SCHEMA -> fieldSchema)
      }

      if (limit.isDefined) additionalOpts += ("max_rows" -> limit.get.toString)

      // The /select handler is needed for sorting, text matches, Solr functions and explicit
      // limits.
      if (order.isDefined ||
        textMatch.isDefined ||
        solrFuncs.nonEmpty ||
        limit.nonEmpty) {
        logger.debug(s"Using /select handler because: ${order} | ${textMatch} | ${solrFuncs.mkString(",")} | ${limit}")
        additionalOpts.put("request_handler", "/select")
      }

      // apply configured limits if none provided and query does not match a cache directive, throttling unbounded queries
      if (projectList.isEmpty && predicate.isEmpty && order.isEmpty && limit.isEmpty) {
        val configLimit = provider.getConfiguration().getInt("fusion.sql.max.no.limit.threshold", 10000)
        if (configLimit > 0) {
          val currentSql = provider.getCurrentSql()
          if (currentSql.isDefined && SolrPushdownStrategy.cacheTableRegex.matcher(currentSql.get).matches()) {
            // query is attempting to cache the entire index, make sure caller can do this
            if (authzFilter.isDefined) {
              throw new AccessControlException(s"User ${UserGroupInformation.getCurrentUser.getUserName} cannot execute ${currentSql.get} when row-level filters are in effect!")
            }

            // either check disabled with 0 or user has to have a row count less than this threshold to do this
            val maxCacheRows = provider.getConfiguration().getLong("fusion.sql.max.cache.rows", 5000000L)
            // A value of 0 or less skips the row count lookup, so caching is unrestricted by size.
            if (maxCacheRows > 0L) {
              val numRows = provider.numFound(zkhost, collection, solrQuery, solrConf.getCollectionAlias)
              if (numRows.isDefined && numRows.get > maxCacheRows) {
                logger.error(s"User ${UserGroupInformation.getCurrentUser.getUserName} tried caching ${collection} with ${numRows.get} rows, which exceeds configured limit fusion.sql.max.cache.rows=${maxCacheRows}")
                throw new AccessControlException(s"Cannot cache ${collection} due to row count exceeding configured 'fusion.sql.max.cache.rows' limit of ${maxCacheRows}")
              }
              logger.info(s"Caching table ${collection} with ${numRows} rows")
            }
          } else {
            logger.debug(s"Applying ${configLimit} limit for unbounded query: ${currentSql}")
            if (!additionalOpts.contains("max_rows")) additionalOpts += ("max_rows" -> String.valueOf(configLimit))
            limitSet = configLimit
          }
        }
      }

      var addSchema = false
      // When the template parameter is "true", the user's streaming expression is filled from the
      // query and no schema is attached. Every other path builds a select expression and passes
      // the schema.
      var solrRelationOpts = if (solrConf.getStreamingExpr.isDefined) {
        // user passed in the streaming expression to use
        if (solrRel.parameters.getOrElse(STREAMING_TEMPLATE_PARAM, "false") == "true") {
          buildStreamingExpression(solrConf.getStreamingExpr.get, solrRel.parameters, solrQuery, limit)
        } else {
          addSchema = true
          buildStreamingSelectExpression(provider, solrConf, solrRel.solrVersion, collection, solrRel.parameters, solrQuery, limitSet, textMatch.isDefined, order.isDefined)
        }
      } else {
        // no streaming expr provided, build a select expression
        addSchema = true
        buildStreamingSelectExpression(provider, solrConf, solrRel.solrVersion, collection, solrRel.parameters, solrQuery, limitSet, textMatch.isDefined, order.isDefined)
      }

      // pass the schema along with the select expression
      if (addSchema) {
        // SCHEMA is set by both projection branches above, so the get cannot fail here.
        solrRelationOpts = solrRelationOpts.updated("expr_schema", additionalOpts.get(SCHEMA).get)
      }
      var maybeDf = provider.querySolr(solrRelationOpts, Some(limitSet))

      // process any literal projections still needed as "post" Solr Project
      if (maybeDf.isDefined && projectGroups.getOrElse("literals", Seq.empty).nonEmpty) {
        for (next <- projectGroups.getOrElse("literals", Seq.empty)) {
          maybeDf = Some(maybeDf.get.withColumn(next.name, functions.lit(IntegerLiteral.unapply(next.asInstanceOf[Alias].child).get)))
        }
      }
      maybeDf
    }
  }

  /**
   * This performs a depth-first search and returns the first _query_ UDF whose single argument is
   * a literal.
   */
  def findSolrQueryUDF(predicate: Expression): Option[Expression] = {
    val maybeMatch = predicate match {
      case udf: ScalaUDF if udf.children.size == 1 && udf.children.head.isInstanceOf[Literal] && Some("_query_").equals(udf.udfName) =>
        Some(predicate)
      case _ => None
    }
    if (maybeMatch.isDefined) return maybeMatch
    for (c <- predicate.children) {
      val maybeExpr = findSolrQueryUDF(c)
      if (maybeExpr.isDefined) return maybeExpr
    }
    None
  }
}
