/*
 * Turns an inner equi-join of two Solr collections into one streaming-expression string and runs
 * it through the provider's querySolr on the fact collection. pushdownToSolr asks sideSearch for a
 * search() on each side and wraps the pair in hashJoin. It may then wrap that in top() or sort(),
 * and it declares the output schema. It returns None, leaving the join to Spark, when aggregations
 * are present, when either side cannot be built, or when any sort key is not a plain column.
 */
package com.ixsadex.spark.sql

import com.ixsadex.spark.SolrRelation
import org.apache.solr.client.solrj.SolrQuery
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.catalyst.expressions.{Attribute, Expression, NamedExpression, SortOrder}
import org.apache.spark.sql.catalyst.plans.logical.{Filter, LogicalPlan, Project}

/**
 * Pushes an inner equi-join of two Solr relations down as a streaming hashJoin: the smaller (dim)
 * side is hashed in memory and the larger (fact) side streamed through it. joinKeys are
 * (fact key, dim key). Aggregations over the join are left to Spark.
 */
class HashJoinPushdownQuery(
    val projectList: Seq[NamedExpression],
    val limit: Option[Integer],
    val factRel: SolrRelation,
    val factPlan: LogicalPlan,
    val numDocsInFact: Long,
    val joinKeys: (String, String),
    val dimRel: SolrRelation,
    val dimPlan: LogicalPlan,
    val numDocsInDim: Long,
    val aggs: Option[Aggs] = None,
    val sort: Option[Seq[SortOrder]] = None) extends SolrPushdownQuery(factRel) {

  override def pushdownToSolr(provider: SolrDataFrameProvider, output: Seq[Attribute]): Option[DataFrame] = {
    // Any aggregation declines the whole pushdown, so Spark computes both the join and the
    // aggregates.
    if (aggs.exists(_.aggs.nonEmpty)) return None

    val factSearch = sideSearch(provider, factRel, factPlan, joinKeys._1, output)
    val dimSearch = sideSearch(provider, dimRel, dimPlan, joinKeys._2, output)
    // Both sides must be expressible in Solr; one failed side (no conf or an untranslatable
    // filter) abandons the pushdown.
    if (factSearch.isEmpty || dimSearch.isEmpty) return None

    var expr = s"""hashJoin(${factSearch.get}, hashed=${dimSearch.get}, on="${joinKeys._1}=${joinKeys._2}")"""
    val sortSpec = sort.map(_.map(s => s.child match {
      case a: Attribute => Some(s"${a.name} ${s.direction.sql.toLowerCase(java.util.Locale.US)}")
      case _ => None
    }))
    // A single sort order on a computed expression rejects everything rather than sorting on only
    // some keys.
    if (sortSpec.exists(_.exists(_.isEmpty))) return None
    sortSpec.foreach(specs => if (specs.nonEmpty) {
      val by = specs.flatten.mkString(",")
      // With a limit of 10 and a price descending order this becomes top(n=10, hashJoin(...),
      // sort="price desc"); without a limit every joined tuple is sorted.
      expr = if (limit.isDefined) s"""top(n=${limit.get}, $expr, sort="$by")""" else s"""sort($expr, by="$by")"""
    })

    // Declares each output column as a name:type pair in output order so the data source can type
    // the tuples.
    val exprSchema = output.map(a => s"${a.name}:${getJsonType(a.dataType)}").mkString(",")
    val opts = Map(
      "zkhost" -> factRel.zkHost,
      "collection" -> factRel.collection,
      "expr" -> prepareExpr(expr),
      "expr_schema" -> exprSchema)
    logger.debug(s"Hash join of ${factRel.collection} ($numDocsInFact docs) with ${dimRel.collection} ($numDocsInDim docs): $expr")
    provider.querySolr(opts, limit.map(_.intValue))
  }

  /** search() over one side, with its filter applied and the output fields it holds plus its join key. */
  private def sideSearch(provider: SolrDataFrameProvider, rel: SolrRelation, plan: LogicalPlan, joinKey: String,
                         output: Seq[Attribute]): Option[String] = {
    val maybeConf = initSolrConf(rel, provider)
    if (maybeConf.isEmpty) return None
    val query: SolrQuery = provider.buildQuery(maybeConf.get)
    val condition: Option[Expression] = plan match {
      case Filter(cond, _) => Some(cond)
      case Project(_, Filter(cond, _)) => Some(cond)
      case _ => None
    }
    // A condition that cannot become Solr filter queries ends the pushdown for both sides.
    if (!applyPredicateExpressionAsQueryFilters(condition, query)) return None
    val sideIds = plan.output.map(_.exprId).toSet
    // Keeps only output columns whose exprId belongs to this side, then adds the join key so
    // hashJoin can match even if the key is not selected.
    val fields = (output.filter(a => sideIds.contains(a.exprId)).map(_.name) :+ joinKey).distinct
    val q = SolrPushdownQuery.escapeQuotedParam(combineQueryAndFilters(query))
    // The /export handler needs a sort, and each side is ordered by its join key ascending.
    Some(s"""search(${rel.collection}, q="$q", fl="${fields.mkString(",")}", sort="$joinKey asc", qt="/export")""")
  }
}
