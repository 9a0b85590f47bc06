/*
 * Pushes a Spark aggregation over a Solr relation down to Solr and returns the result as a
 * DataFrame, or None when some part of the plan can't be expressed. pushdownToSolr builds a
 * SolrQuery from the provider and turns the Spark predicate into filters. It then picks one of
 * three forms: a JSON facet request (queryUsingJsonFacet) for a plain global aggregate, a
 * timeseries streaming expression when the first grouping is a date-format call, or a facet/rollup
 * streaming expression that may be wrapped in having, top or sort, and hashJoin. getGap and the
 * date-range helpers derive the timeseries gap, start, end and filter from the query's range
 * params. On each path, aggregate columns come back under generated aliases and are renamed to the
 * Spark aliases, and duplicate aggregates are copied into extra columns.
 */
package com.ixsadex.spark.sql

import java.util.Locale

import com.ixsadex.spark.{SolrConf, SolrRelation}
import com.ixsadex.spark.util.SolrSupport
import org.apache.commons.lang3.StringEscapeUtils
import org.apache.solr.client.solrj.SolrQuery
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.types.{DataType, DataTypes, LongType}

/**
 * Holds one planned aggregation: aggsWrapper supplies the aggregates, the time-series flag, the
 * grouping used for time series and the (new column, existing column) duplicate pairs. aliasMap
 * maps a field name, or the "left:right" string of a date-format call, to its output alias. join
 * holds the left and right key names used when rightPlan is set.
 */
class AggPushdownQuery(val plan: LogicalPlan,
                       val output: Seq[Attribute],
                       val solrRel: SolrRelation,
                       val projectList: Seq[NamedExpression],
                       val groupingExpressions: Seq[Expression],
                       val aggsWrapper: Aggs,
                       val having: Option[Expression] = None,
                       val predicate: Option[Expression] = None,
                       val sort: Option[Seq[SortOrder]] = None,
                       val topN: Option[Integer] = None,
                       val aliasMap: Map[String, String] = Map.empty,
                       val rightPlan: Option[LogicalPlan] = None,
                       val join: Option[(String, String)] = None) extends SolrPushdownQuery(solrRel) {

  /**
   * Every early exit yields None: no Solr config, a field alias in fl, a predicate that can't
   * become a query, a JSON facet error, HAVING without grouping, an unsupported date format, no
   * project fields, an empty schema or an unbuildable right-side query. The output parameter
   * shadows the field of the same name and decides which aggregates are selected.
   */
  def pushdownToSolr(provider: SolrDataFrameProvider, output: Seq[Attribute]) : Option[DataFrame] = {
    
    val maybeSolrConf = initSolrConf(solrRel, provider)
    if (maybeSolrConf.isEmpty)
      return None

    val aggs = aggsWrapper.aggs
    val solrConf: SolrConf = maybeSolrConf.get
    logger.debug(s"Pushing down aggregation ${aggs.mkString(",")} to Solr with config: $solrConf, predicate: ${predicate}")
    val collection = solrRel.collection
    // Calls .get on the ZooKeeper host, so a config without one throws here rather than returning
    // None.
    val zkhost = solrConf.getZkHost.get

    // Build up a full streaming expression
    var solrQuery: SolrQuery = provider.buildQuery(solrConf)

    // Check if we have alias in the query fields as we can't push down if we do have alias
    val queryFieldMap = provider.queryFieldMap(solrQuery)

    logger.debug(s"aliasMap: ${aliasMap.mkString(", ")}, queryFieldMap: ${queryFieldMap.mkString(", ")}")

    // A relation whose fl renames Solr fields can't be pushed down, because the expressions below
    // refer to the raw field names.
    if (hasSolrFieldAlias(queryFieldMap)) {
      logger.debug(s"Can't use Agg pushdown strategy for relations with Solr field aliases in the fl parameter!")
      return None
    }

    // Pass the date field used for time series grouping
    if (aggsWrapper.timeSeries) {
      // Assumes the first grouping expression is a DateFormatClass over a plain attribute; any
      // other shape throws a ClassCastException.
      val groupByDateField = aggsWrapper.groupingExpressions(0).asInstanceOf[DateFormatClass].left.asInstanceOf[AttributeReference].name
      solrQuery.setParam(DATE_GROUP_BY_FIELD, groupByDateField)
    }

    // See if the Spark filters can be applied as Solr fq
    if (applyPredicateExpressionAsQuery(predicate, solrQuery)) {

      // The copy keeps the fq filters: it picks the streaming collection and is the JSON facet
      // query. The streaming expressions only take a q parameter, so there the fq are merged into q.
      solrQuery.remove("_stateVer_")
      // The copy is taken after _stateVer_ is removed and before fq is removed, so
      // queryWithFilters keeps the filters while solrQuery loses them.
      val queryWithFilters = solrQuery.getCopy()
      solrQuery.remove("fq")
      // q is built from the copy that still holds fq, so the filters end up inside q; an empty
      // result falls back to the match-all query.
      var q: String = combineQueryAndFilters(queryWithFilters)
      if (q.isEmpty) {
        q = "*:*"
      }

      // Build up an aggregation clause ready for Streaming Expressions
      var aggsFields = aggs.map(x => x.func).distinct.mkString(",").replace("count(1)", "count(*)")
      if (aggsFields.isEmpty) {
        aggsFields = "count(*)"
      }

      // The JSON facet path only handles a plain global aggregation: no grouping, sort, join or
      // HAVING; a HAVING condition here means no pushdown.
      // Any exception there turns into None, meaning no pushdown.
      if (groupingExpressions.isEmpty && sort.isEmpty && rightPlan.isEmpty && join.isEmpty) {
        if (having.isDefined) {
          return None
        }
        // no group by or order by clauses, so we can push the agg request into Solr using json.facets
        try {
          // Receives the copy that still carries fq, so the JSON facet request filters the same
          // way the streaming q does.
          return queryUsingJsonFacet(provider, maybeSolrConf.get, queryWithFilters, output, solrRel)
        } catch {
          case s : Throwable =>
            logger.error(s"Error using json facet query. Skipping pushdown", s)
            return None
        }
      }

      // Aliased integer literals are split off under "literals" and are added to the result later
      // by addLiteralsToOutputIfNeeded; every other projection goes under "attrs" and drives the
      // field list.
      val projectGroups = projectList.groupBy{ case Alias(IntegerLiteral(_), _)  => "literals" case _ => "attrs"}
      // If no field list can be built, both streaming paths are skipped and the method falls
      // through to the final None.
      val maybeQueryFields: Option[Array[String]] = buildFieldsFromProjectList(projectGroups.getOrElse("attrs",Seq.empty))
      if (maybeQueryFields.isDefined) {
        // Only aggregates whose original alias appears in the output are selected, e.g. with
        // output (cat, total) an aggregate aliased "avg_x" is computed but not projected.
        val projectedAggs = aggs.filter(agg => output.exists(attr => attr.name == agg.originalAlias))
        // Produces entries such as "sum(price) as agg1" so the stream columns carry the generated
        // aliases that the rename loops later map back.
        val selectAggs = projectedAggs.map(agg => agg.func + " as " + agg.newAlias).mkString(",").replace("count(1)","count(*)")
        // Schema entries take the form "alias:jsonType", one per projected aggregate, and are
        // passed to the provider as expr_schema.
        val aggsSchema = projectedAggs.map(a => s"${a.newAlias}:${getJsonType(a.funcType)}").mkString(",")
        // Stays null except on the time-series path, where it is looked up from aliasMap.
        var formatAlias: Option[String] = null
        val streamingCollection = SolrPushdownQuery.getCollectionToUseInStreaming(collection, solrConf, queryWithFilters, provider, solrRel.solrVersion)

        // If timeseries aggregation then build a timeseries streaming expression else build facet streaming expression
        if (aggsWrapper.timeSeries) {
          val timeFormatter = aggsWrapper.groupingExpressions(0)
          var dateField = ""
          var format = ""

          // Only a DateFormatClass is handled; its left must be an attribute and its right a
          // literal, or the nested matches throw a MatchError.
          timeFormatter match {
            case DateFormatClass(left: Expression, right: Expression, timeZoneId: Option[String]) => {
              // Looks up the alias with the same "left:right" string form used as the aliasMap
              // key; a missing entry makes formatAlias.get throw later.
              formatAlias = aliasMap.get(left.toString() + ":" + right.toString())

              left match {
                case AttributeReference(name, _, _, _) => dateField = name
              }
              right match {
                case Literal(value: Any, dataType: DataType) => format = right.toString()
              }
            }
          }

          // Formats with no matching gap give None, and the whole pushdown returns None at the
          // else branch.
          var gap: Option[String] = getGap(format)

          if (gap.isDefined) {
            // A max timestamp is fetched only when the query has no end-range param; otherwise the
            // given end is used unchanged.
            val maxTimeStamp: Option[String] = getMaxTimestampIfNeeded(provider, solrQuery, zkhost, collection, dateField)
            val start = getStartDateRange(solrQuery, gap.get, maxTimeStamp)
            val end = getEndDateRange(solrQuery, gap.get, maxTimeStamp)
            // q is escaped because it is embedded inside double quotes in the expression.
            q = SolrPushdownQuery.escapeQuotedParam(q)

            // The date field is re-selected as "formatted" so the schema and the rename to
            // formatAlias both rely on one fixed column name.
            val aggExpr =
              s"""
                 |  select(timeseries($streamingCollection, q="$q", ${getTimeSeriesFilter(solrQuery, dateField, start)} field="$dateField", start="$start", end="$end", gap="${gap.get}", format="$format", $aggsFields),
                 |         $dateField as formatted,
                 |         $selectAggs)
                 |
          """.stripMargin

            // The formatted column is typed from the date-format expression's own data type rather
            // than from the raw date field.
            val schemaExp = s"$aggsSchema,formatted:${getJsonType(aggsWrapper.groupingExpressions(0).dataType)}"
            val opts = Map(
              "zkhost" -> zkhost,
              "collection" -> collection,
              "expr" -> prepareExpr(aggExpr), // escape!
              "expr_schema" -> schemaExp)
              var df = provider.querySolr(opts)
              df = addLiteralsToOutputIfNeeded(df, projectGroups.getOrElse("literals",Seq.empty))
              if (df.isDefined) {
                // Renames the bucket column to the Spark alias of the date-format expression; if
                // aliasMap held no entry for it, .get throws here.
                df = Some(df.get.withColumnRenamed("formatted",formatAlias.get))
                val dfSchema = df.get.schema
                for(agg <- aggs) {
                  // Renaming is skipped when a column already carries the original alias, so no
                  // two columns end up with the same name.
                  if (dfSchema.fieldNames.contains(agg.newAlias) && !df.get.columns.contains(agg.originalAlias)) {
                    df = Some(df.get.withColumnRenamed(agg.newAlias, agg.originalAlias))
                  }
                }

                // The membership test uses dfSchema, captured before the renames above.
                for((newColumn, existingColumn) <- aggsWrapper.duplicateAggs) {
                  if (dfSchema.fieldNames.contains(existingColumn)) {
                      logger.info(s"Adding new column ${newColumn} based on existing column ${existingColumn}")
                      df = Some(df.get.withColumn(newColumn, df.get.col(existingColumn)))
                  }
                }
            }
            return df
          } else {
            return None
          }
        } else {
          val fields = maybeQueryFields.get
          // Each grouping expression is cast to an attribute reference, so a computed grouping key
          // throws here.
          var groupBy = groupingExpressions.map(e => e.asInstanceOf[AttributeReference].name).mkString(",")

          // Grouping fields that have an alias are emitted as "field as alias", e.g. "cat_s as
          // category".
          val outputFields = groupingExpressions.map(e => {
            val attr = e.asInstanceOf[AttributeReference]
            if (aliasMap.contains(attr.name)) s"${attr.name} as ${aliasMap(attr.name)}" else attr.name }).mkString(",")

          // compute the sort clause using the original aliases
          val sortCriteria = if (sort.isDefined) {
            // Spark sort keys are translated back to Solr terms: an output alias becomes its
            // source field, an aggregate alias becomes its function, and anything else keeps its
            // name or SQL text. For example, ORDER BY cnt DESC, where cnt is count(1), gives
            // "count(1) desc".
            Some(sort.get.map(_ match {
              case SortOrder(child, direction,nullOrdering, _) => {
                child match {
                  case AttributeReference(_, _, _, _) => {
                    val attrName = child.asInstanceOf[AttributeReference].name
                    val fieldAliasOptional = aliasMap.find(p => p._2 == attrName)
                    val aggAliasOptional = aggs.find(p => p.originalAlias == attrName)
                    if (fieldAliasOptional.isDefined) {
                      s"${fieldAliasOptional.get._1} ${direction.sql.toLowerCase(Locale.US)}"
                    } else if (aggAliasOptional.isDefined) {
                      s"${aggAliasOptional.get.func} ${direction.sql.toLowerCase(Locale.US)}"
                    } else {
                      s"""$attrName ${direction.sql.toLowerCase(Locale.US)}"""
                    }
                  }
                  case _ => s"""${child.sql} ${direction.sql.toLowerCase(Locale.US)}"""
                }
              }
            }).filterNot(_.isEmpty).mkString(","))
          } else {
            None
          }

          // An explicit sort is used as-is after the count rewrite; otherwise buckets are ordered
          // by the first projected aggregate descending, or by the first projected field ascending
          // if no aggregates are projected.
          val bucketSorts = if (sortCriteria.isDefined && sortCriteria.get.nonEmpty) {
            sortCriteria.get.replace("count(1)", "count(*)")
          } else {
            if (projectedAggs.length > 0) {
              s"${projectedAggs(0).func.replace("count(1)", "count(*)")} desc" // sort by the first agg column if no sort is provided
            } else {
              s"${fields(0)} asc" // sort by the first projected field if no sort is provided
            }
          }

          // Without GROUP BY, the buckets are the distinct fields referenced by the aggregates.
          if (groupBy.isEmpty) {
            groupBy = aggs.filter(p => p.field.isDefined).map(a => a.field.get).distinct.mkString(",")
          }

          val cardinalityFieldsToCheck = if (groupingExpressions.isEmpty) {
            aggs.filter(p => p.field.isDefined).map(a => AttributeReference(a.field.get, solrRel.schema.apply(a.field.get).dataType)())
          } else {
            groupingExpressions
          }

          // Solr 7.6 or later gets the facet form with rows and overfetch instead of
          // bucketSizeLimit.
          val solrVersionAtleast76 = SolrSupport.isSolrVersionAtleast(solrRel.solrVersion, 7, 6, 0)
          // Reads the bucket size limit, default 5000; the HAVING window and overfetch keys are
          // suffixed with the collection name, default 2000 each.
          val tableBucketSizeLimit = provider.getConfiguration().getLong("fusion.sql.bucket_size_limit", 5000)
          val havingWindow = provider.getConfiguration().getLong("fusion.sql.havingwindow."+solrRel.conf.getCollection.get, 2000)
          val overfetch = provider.getConfiguration().getLong("fusion.sql.overfetch."+solrRel.conf.getCollection.get, 2000)
          val useTopN: Long = topN match {
            case Some(t) => t.toLong
            case None => tableBucketSizeLimit
          }
          // With the defaults and no topN: 2000 + 5000 = 7000, or 9000 when a HAVING clause adds
          // the 2000 window.
          val bucketSizeLimit = if (having.isDefined) overfetch + useTopN + havingWindow else overfetch + useTopN

          var exprSelect = if (selectAggs.nonEmpty) {
            s"$outputFields, $selectAggs"
          } else outputFields
          // Trimming and dropping a trailing comma keep the select argument list well formed.
          exprSelect = exprSelect.trim() //trim the expression
          if (exprSelect.endsWith(",")) {
              exprSelect = exprSelect.substring(0,exprSelect.length-1)
          }

          // Bucket limits above this threshold, or not above zero, select the map-reduce rollup
          // path below when the table limit is negative.
          val bucketSizeLimitThreshold = provider.getConfiguration().getLong("fusion.sql.bucket_size_limit.threshold",30000000)
          logger.debug(s"bucketSizeLimitThreshold=${bucketSizeLimitThreshold}, tableBucketSizeLimit=${tableBucketSizeLimit}, bucketSizeLimit=${bucketSizeLimit}")
          if (groupBy.isEmpty) {
            groupBy = aggs.filter(p => p.field.isDefined).map(a => a.field.get).distinct.mkString(",")
          }

          // Reported to Solr through solr.params, set to map_reduce only when a rollup path is
          // chosen.
          var aggregationMode = "facet"

          var s = if (having.isDefined) {
            // The HAVING expression is translated against the aggregates so it can filter the
            // facet or rollup tuples.
            val havingClause = havingFilter(having.get, aggs)
            val escaped = SolrPushdownQuery.escapeQuotedParam(q)
            // Example for map_reduce: table limit -1, overfetch 0 and window 0 give
            // bucketSizeLimit -1, which is not above zero. With the 2000 defaults the sum stays
            // positive and small, so facet is used.
            if (groupBy.nonEmpty && groupingExpressions.nonEmpty && tableBucketSizeLimit < 0
              && (bucketSizeLimit <= 0 || bucketSizeLimit > bucketSizeLimitThreshold) ) {
              // rollup needs its input sorted on the over fields, so search and parallel sort
              // ascending on every grouping field and partition on groupBy.
              val sorts = groupingExpressions.map(e => e.asInstanceOf[AttributeReference].name + " asc").mkString(",")
              // The returned pair supplies the worker collection with its ZooKeeper address and
              // the worker count.
              val parallelWorker = provider.getParallelWorker(zkhost,collection)
              aggregationMode = "map_reduce"

              s"""
                 |  select(
                 |    parallel(${parallelWorker._1.collectionName},
                 |      having(
                 |        rollup(search($streamingCollection, q="$escaped", fl="$groupBy", qt="/export", sort="$sorts", partitionKeys="$groupBy"),
                 |          over="$groupBy", $aggsFields),
                 |        $havingClause
                 |      ),
                 |      zkHost=${parallelWorker._1.zkConnect},
                 |      workers="${parallelWorker._2}",
                 |      sort="$sorts"
                 |    ),
                 |    $exprSelect)
          """.stripMargin
            } else {
              // Under HAVING, the facet form always uses bucketSizeLimit, whatever the Solr
              // version.
              s"""
                 |  select(
                 |    having(
                 |      facet($streamingCollection, q="$escaped", buckets="$groupBy", bucketSizeLimit=$bucketSizeLimit, bucketSorts="$bucketSorts", $aggsFields),
                 |      $havingClause
                 |    ),
                 |    $exprSelect)
          """.stripMargin
            }
          } else {
            val escaped = SolrPushdownQuery.escapeQuotedParam(q)
            // Unlike the HAVING branch, this check doesn't require a non-empty groupBy.
            if (groupingExpressions.nonEmpty && tableBucketSizeLimit < 0
              && (bucketSizeLimit <= 0 || bucketSizeLimit > bucketSizeLimitThreshold) ) {
              val sorts = groupingExpressions.map(e => e.asInstanceOf[AttributeReference].name + " asc").mkString(",")
              val parallelWorker = provider.getParallelWorker(zkhost,collection)
              aggregationMode = "map_reduce"

              s"""
                 |  select(
                 |    parallel(${parallelWorker._1.collectionName},
                 |      rollup(search($streamingCollection, q="$escaped", fl="$groupBy", qt="/export", sort="$sorts", partitionKeys="$groupBy"),
                 |        over="$groupBy", $aggsFields),
                 |      zkHost=${parallelWorker._1.zkConnect},
                 |      workers="${parallelWorker._2}",
                 |      sort="$sorts"
                 |    ),
                 |    $exprSelect)
          """.stripMargin
            } else {
              if (solrVersionAtleast76) {
                // rows is the topN, or the table limit when no topN is set, and overfetch is the
                // per-collection setting.
                s"""
                   |  select(
                   |    facet($streamingCollection, q="$escaped", buckets="$groupBy", rows="${useTopN}", overfetch="${overfetch}", bucketSorts="$bucketSorts", $aggsFields),
                   |    $exprSelect)
          """.stripMargin
              } else {
                s"""
                   |  select(
                   |    facet($streamingCollection, q="$escaped", buckets="$groupBy", bucketSizeLimit=$bucketSizeLimit, bucketSorts="$bucketSorts", $aggsFields),
                   |    $exprSelect)
          """.stripMargin
              }
            }
          }

          // Rewrites count(1) in the whole expression, including inside the HAVING clause and
          // select list.
          s = s.replace("count(1)", "count(*)")

          var aggExpr = s
          if (having.isDefined) {

            // After select, aggregate columns carry their generated aliases, so the outer sort
            // maps Spark aliases to those names. Non-attribute keys pass through swapCounts, so
            // count(*) is compared as count(1).
            val selectSortCriteria = if (sort.isDefined) {
              Some(sort.get.map(_ match {
                case SortOrder(child, direction,nullOrdering, _) => {
                  child match {
                    case AttributeReference(_, _, _, _) => {
                      val attrName = child.asInstanceOf[AttributeReference].name
                      val aggNewAlias = aggs.find(p => p.originalAlias == attrName)
                      if (aggNewAlias.isDefined) {
                        s"${aggNewAlias.get.newAlias} ${direction.sql.toLowerCase(Locale.US)}"
                      } else {
                        s"""$attrName ${direction.sql.toLowerCase(Locale.US)}"""
                      }
                    }
                    case _ =>
                      val aggNewAlias = aggs.find(p => p.originalAlias == swapCounts(child.sql))
                      if (aggNewAlias.isDefined) {
                        s"${aggNewAlias.get.newAlias} ${direction.sql.toLowerCase(Locale.US)}"
                      } else {
                        s"${alias(child.sql)} ${direction.sql.toLowerCase(Locale.US)}"
                      }
                  }
                }
              }).filterNot(_.isEmpty).mkString(","))
            } else {
              None
            }

            // Only HAVING queries are wrapped: top(n, ...) when a limit exists, otherwise
            // sort(...). Without HAVING the facet bucketSorts and rows already order and cap the
            // buckets.
            if (topN.isDefined && selectSortCriteria.isDefined) {
              aggExpr = s"""top(n=${topN.get},  $aggExpr, sort="${selectSortCriteria.get}")"""
                .replace("count(1)", "count(*)")
            } else if (selectSortCriteria.isDefined) {
              aggExpr = s"""sort($aggExpr, by="${selectSortCriteria.get}")"""
                .replace("count(1)", "count(*)")
            }
          }

          // Grouping columns appear in the schema under their output alias when aliasMap has one.
          val groupFieldsSchema = groupingExpressions.map(e => {
            val attrName = e.asInstanceOf[AttributeReference].name
            s"${aliasMap.getOrElse(attrName, attrName)}:${getJsonType(e.dataType)}"
          }).mkString(",")

          val aggFuncToAlias = aggs.map(a => a.func -> a).toMap

          logger.debug(s"Constructed Solr grouping schema: $groupingExpressions with group by schema: $groupFieldsSchema")
          logger.debug(s"Constructed Solr aggregation expression: $aggExpr with agg schema: $aggsSchema")

          // build up a schema based on the fields in the group by and aggs
          val exprSchema = if (!groupFieldsSchema.isEmpty && !aggsSchema.isEmpty) {
            groupFieldsSchema + "," + aggsSchema
          } else if (!groupFieldsSchema.isEmpty) {
            groupFieldsSchema
          } else if (!aggsSchema.isEmpty) {
            aggsSchema
          } else {
            logger.debug(s"Can't compute the schema for the streaming expression!")
            // Without any grouping or aggregate columns no expr_schema can be given, so the
            // pushdown is abandoned.
            return None
          }

          var df = if (rightPlan.isDefined) {
            // Assumes join is set whenever rightPlan is; otherwise .get throws.
            val joinKeys = join.get
            val (rightQuery, rightSolrConf, rightSolrRel) = getSelectArgsFromPlan(provider, rightPlan.get)

            if (rightQuery.isEmpty) {
              logger.debug(s"Can't build query for right plan: ${rightPlan.get}")
              return None
            }

            // if the query on the right side has filters, we need to send those as 'fq'
            // and exclude them from the q param during stream expr construction
            val rightQueryWithFilters: SolrQuery = rightQuery.get.getCopy()
            // This is the same object as rightQuery.get, so removing fq changes it too; the copy
            // above was taken first to keep the filters for collection selection.
            val rightQueryNoFilters: SolrQuery = rightQuery.get
            rightQueryNoFilters.remove("fq")
            // The right-hand q is Java-escaped because it is embedded in double quotes in the
            // hashJoin expression.
            val rightQ = StringEscapeUtils.escapeJava(combineQueryAndFilters(rightQueryNoFilters))

            // The right side's collection comes from its query's collection param, chosen with its
            // own filters and Solr version.
            val rightCollection = SolrPushdownQuery.getCollectionToUseInStreaming(rightQuery.get.get("collection"),
              solrConf, rightQueryWithFilters, provider, rightSolrRel.get.solrVersion)
            logger.debug(s"rightQuery=${rightQuery}, rightCollection=${rightCollection}")

            // Produces on="leftKey=rightKey"; the right search returns only its key field, sorted
            // and partitioned on it, so the join filters the aggregate tuples by key.
            val joinOn = joinKeys._1 + "=" + joinKeys._2
            val hashJoinExpr =
              s"""
                  |   select(
                  |     hashJoin(
                  |      $aggExpr,
                  |      hashed=
                  |        search($rightCollection,
                  |               q="$rightQ",
                  |               fl="${joinKeys._2}",
                  |               sort="${joinKeys._2} asc",
                  |               qt="/export",
                  |               partitionKeys="${joinKeys._2}"),
                  |      on="$joinOn"),
                  |    $outputFields, $selectAggs)
                  |      """.stripMargin

            logger.debug(s"Constructed agg streaming expression: $hashJoinExpr")

            val opts = Map(
              "zkhost" -> zkhost,
              "collection" -> collection,
              "expr" -> prepareExpr(hashJoinExpr),
              "expr_schema" -> exprSchema,
              "solr.params" -> s"aggregationMode=$aggregationMode")
            // The join result is queried without the topN row cap that the plain path passes.
            provider.querySolr(opts)
          } else {
            val opts = Map(
              "zkhost" -> zkhost,
              "collection" -> collection,
              "expr" -> prepareExpr(aggExpr),
              "expr_schema" -> exprSchema,
              "solr.params" -> s"aggregationMode=$aggregationMode")
            // The plain path caps the rows read at useTopN, converted to Int.
            provider.querySolr[Int](opts,Some(useTopN.toInt))
          }

          if (df.isDefined) {
            // Literal projections are added only after Solr returns rows, since they were never
            // part of the expression.
            df = addLiteralsToOutputIfNeeded(df, projectGroups.getOrElse("literals",Seq.empty))
            if (df.isDefined) {
              val dfSchema = df.get.schema
              for(agg <- aggs) {
                if (dfSchema.fieldNames.contains(agg.newAlias) && !df.get.columns.contains(agg.originalAlias)) {
                  df = Some(df.get.withColumnRenamed(agg.newAlias, agg.originalAlias))
                }
              }

              for((newColumn, existingColumn) <- aggsWrapper.duplicateAggs) {
                if (dfSchema.fieldNames.contains(existingColumn)) {
                  logger.info(s"Adding new column ${newColumn} based on existing column ${existingColumn}")
                  df = Some(df.get.withColumn(newColumn, df.get.col(existingColumn)))
                }
              }
            }
          }

          return df
        }
      }
    }
    None
  }

  /**
   * Maps count(*) in any letter case to count(1), the form stored as the original alias; other
   * strings are returned as-is.
   */
  def swapCounts(a : String): String ={
    if (a.equalsIgnoreCase("count(*)"))
      "count(1)"
    else a
  }

  def getMaxTimestampIfNeeded(provider: SolrDataFrameProvider, solrQuery: SolrQuery, zkhost: String, collection: String, dateField: String) = {

    // An explicit end-range param means no lookup is needed, so None is returned.
    val end: String = solrQuery.get(END_DATE_RANGE)

    if (end != null) {
      None
    } else {
      // Otherwise the field's maximum value is asked of the provider, with Solr's NOW as the
      // fallback; the result is always Some here.
      val maxValue: Option[String] = provider.getMaxValue(zkhost, collection, dateField)

      if (maxValue.isDefined)
        maxValue
      else
        Some("NOW")
    }
  }

  def getStartDateRange(solrQuery: SolrQuery, gap: String, maxTimestamp: Option[String]) = {

    // An explicit start-range param wins; otherwise the start is derived from the end by the gap
    // unit.
    val start: String = solrQuery.get(START_DATE_RANGE)

    if (start != null) {
      start
    } else {

      val end: String = solrQuery.get(END_DATE_RANGE) match {
        // Relies on maxTimestamp being Some whenever no end param exists, which
        // getMaxTimestampIfNeeded guarantees for the same query.
        case null => maxTimestamp.get
        case _ => solrQuery.get(END_DATE_RANGE)
      }

      // Example: end NOW with gap +1DAY gives "NOW-60DAYS/DAY"; year gaps go back 12 units, hour
      // gaps 24, the others 60, and an unknown unit falls back to 60 days.
      if (gap.contains("DAY")) {
        end + "-60DAYS/DAY"
      } else if (gap.contains("MONTH")) {
        end + "-60MONTHS/MONTH"
      } else if (gap.contains("YEAR")) {
        end + "-12YEARS/YEAR"
      } else if (gap.contains("HOUR")){
        end + "-24HOURS/HOUR"
      } else if (gap.contains("MINUTE")) {
        end + "-60MINUTES/MINUTE"
      } else if (gap.contains("SECOND")) {
        end + "-60SECONDS/SECOND"
      } else {
        end + "-60DAYS/DAY"
      }
    }
  }

  def getEndDateRange(solrQuery: SolrQuery, gap: String, maxTimestamp: Option[String]): String = {

    // An explicit end-range param is returned unchanged.
    val end: String = solrQuery.get(END_DATE_RANGE)

    if (end != null) {
      end
    } else {

      val end: String = solrQuery.get(END_DATE_RANGE) match {
        case null => maxTimestamp.get
        case _ => solrQuery.get(END_DATE_RANGE)
      }

      // Rounds the end up to the last second of its unit, e.g. NOW with gap +1DAY gives
      // "NOW+1DAY/DAY-1SECOND"; a seconds gap rounds up to the next second.
      if (gap.contains("DAY")) {
        end + "+1DAY/DAY-1SECOND"
      } else if (gap.contains("MONTH")) {
        end + "+1MONTH/MONTH-1SECOND"
      } else if (gap.contains("YEAR")) {
        end + "+1YEAR/YEAR-1SECOND"
      } else if (gap.contains("HOUR")){
        end + "+1HOUR/HOUR-1SECOND"
      } else if (gap.contains("MINUTE")) {
        end + "+1MINUTE/MINUTE-1SECOND"
      } else if (gap.contains("SECOND")) {
        end + "+1SECOND/SECOND"
      } else {
        end
      }
    }
  }

  // creates a filter for timeseries streaming expression if no start date is specified
  def getTimeSeriesFilter(solrQuery: SolrQuery, field: String, start: String) = {

    // The fragment ends with a comma because it is spliced before field= in the timeseries call;
    // an explicit start param yields an empty string instead.
    val startRange: String = solrQuery.get(START_DATE_RANGE)

    if (startRange == null) {
      val fq: String =
        s"""
           |  fq="$field:[$start TO *]",
          """.stripMargin

      fq
    } else {
      ""
    }
  }

  // Returns a gap value compatible with Solr time series streaming expressions
  def getGap(format: String): Option[String] = {

    // Format letters for week, milliseconds, am/pm, zone and day-of-week have no fixed gap, so
    // they give None.
    if (format.contains("w") || format.contains("W") || format.contains("S") || format.contains("a") || format.contains("z") || format.contains("Z") || format.contains("X") || format.contains("E") || format.contains("F") || format.contains("u")) {
      None
    } else if (format.equals("yyyy") || format.equals("yy")) {
      Some("+1YEAR")
    } else if (format.equals("MM")) {
      Some("+1MONTH")
    } else if (format.equals("dd") || format.equals("DD")) {
      Some("+1DAY")
    } else if (format.equals("hh") || format.equals("HH")) {
      Some("+1HOUR")
    } else if (format.equals("mm")) {
      Some("+1MINUTE")
    } else if (format.equals("ss")) {
      Some("+1SECOND")
    } else if (format.contains("MM") && !format.contains("dd")) {
      Some("+1MONTH")
    } else if ((format.contains("dd") || format.contains("DD")) && !format.contains("hh") && !format.contains("HH")) {
      Some("+1DAY")
    } else if ((format.contains("hh") || format.contains("HH")) && !format.contains("mm")) {
      Some("+1HOUR")
    } else if (format.contains("mm") && !format.contains("ss")) {
      Some("+1MINUTE")
    } else if (format.contains("ss")) {
      Some("+1SECOND")
    } else {
      // Formats with none of the recognised units, such as "yyyy-MM-dd'T'", give None.
      None
    }
  }

  /**
   * Runs one JSON facet request for a global aggregate and maps its columns back to the Spark
   * aliases; errors propagate to the caller's catch.
   */
  def queryUsingJsonFacet(provider: SolrDataFrameProvider, solrConf: SolrConf, solrQuery: SolrQuery,
                                  output: Seq[Attribute], solrRel: SolrRelation): Option[DataFrame] = {

    val aggs = aggsWrapper.aggs
    // Count aggregates are handled separately: distinct counts become unique(field), plain counts
    // reuse the facet's own count column.
    val countAggs = aggs.filter(p => p.func.startsWith("count")).distinct
    // non-count aggregations go into the json facet body directly
    val distinctAggs = aggs.distinct.filter(p => !p.func.startsWith("count"))
    // Build up a JSON aggregation query based on the expressions
    val aggsAlias = distinctAggs.map(a => (a.newAlias, a.func)) // returns an alias to Solr agg function mapping
    // Example body: "agg1" : "sum(price)", "agg2" : "max(ts)".
    var facetQueryBody = aggsAlias.map(x => "\"" + x._1 + "\" : \"" + x._2 + "\"").mkString(", ")

    for (countAgg <- countAggs) {
      if (countAgg.isDistinct) {
        if (facetQueryBody.length > 0) {
          facetQueryBody += ","
        }
        // Adds e.g. "agg3" : "unique(user_s)" and inserts a comma when other entries already
        // exist.
        facetQueryBody += s""""${countAgg.newAlias}" : "unique(${countAgg.field.get})""""
      }
    }

    // send the aggregation down to Solr to compute
    val facetQuery = s"{$facetQueryBody}"

    // The query passed in still carries its fq filters, so the facet counts respect the predicate.
    var df = provider.executeJsonFacetQuery(facetQuery, solrConf, solrQuery, solrRel.solrVersion)
    // Rename the aggregation columns back to their original aliases
    for (agg <- aggs) {
      if (df.schema.fieldNames.contains(agg.newAlias)) {
        // Renaming is skipped when the original alias is already a column, so no two columns share
        // a name.
        if (!df.columns.contains(agg.originalAlias))
          df = df.withColumnRenamed(agg.newAlias, agg.originalAlias)
      }
    }

    // Copy the plain count column to each non-distinct count agg
    for (countAgg <- countAggs) {
      // Each non-distinct count receives a copy of the count column under its own alias, so
      // several count(1) aliases all resolve.
      if (!countAgg.isDistinct && df.schema.fieldNames.contains("count")) {
        df = df.withColumn(countAgg.originalAlias,df.col("count"))
      }
    }

    for ((newColumn, existingColumn) <- aggsWrapper.duplicateAggs) {
      if (df.schema.fieldNames.contains(existingColumn)) {
        logger.info(s"Adding new column $newColumn based on existing column $existingColumn")
        df = df.withColumn(newColumn, df.col(existingColumn))
      }
    }

    // Cast double columns back to long for long-typed aggregations
    for (agg <- aggs.distinct) {
      // Aggregates typed Long by Spark but returned as doubles are cast back so the DataFrame
      // matches the plan's types.
      if (agg.funcType == DataTypes.LongType &&
        df.schema.fieldNames.contains(agg.originalAlias) &&
        df.schema(agg.originalAlias).dataType == DataTypes.DoubleType) {
        df = df.withColumn(agg.originalAlias, df.col(agg.originalAlias).cast(LongType))
      }
    }

    logger.debug(s"Schema for returned dataframe: ${df.schema.mkString(",")}")

    return Some(df)
  }

}
