/*
 * Turns Spark logical plans that read from a SolrRelation into physical plans that run the work in
 * Solr. When it does not recognise a plan shape it returns Nil, so Spark's own strategies take
 * over. apply cleans the plan, checks the relation's optimizedPlan flag and its "optimized"
 * option, and then hands the plan to maybeSolrPushdown. That method matches the plan against a
 * fixed list of shapes and delegates to aggPlan, hashJoinPlan, countPlan or one of the pushdown
 * query builders, while buildAggs and aggFuncToAgg translate Spark aggregates into Agg
 * descriptions. The provider's handleUnlimitedSelect value is shared state that several cases
 * read, and it is reset to 0 when matching falls through to the end.
 */
package com.ixsadex.spark.sql

import java.util.regex.Pattern

import com.ixsadex.apollo.common.util.UUIDUtils
import com.ixsadex.spark.util.ConfigurationConstants.{COLLECTION_ALIAS, SOLR_COLLECTION_PARAM}
import com.ixsadex.spark.{LazyLogging, SolrConf, SolrRelation}
import org.apache.solr.client.solrj.SolrQuery
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.expressions.aggregate._
import org.apache.spark.sql.catalyst.plans.InnerLike
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.catalyst.util.ArrayData
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.sql.execution.{FilterExec, SparkPlan}
import org.apache.spark.sql.types._
import org.apache.spark.sql.{SQLContext, Strategy}

import scala.collection.mutable
import scala.collection.mutable.ListBuffer

/**
 * Planner strategy that pushes query plans down to Solr.
 */
class SolrPushdownStrategy(provider: SolrDataFrameProvider) extends Strategy with LazyLogging {

  /**
   * Catalyst calls this for each logical plan piece it plans. It returns a one-element Seq holding
   * the Solr pushdown plan, or Nil so that Spark's standard strategies plan the piece instead.
   */
  def apply(plan: LogicalPlan): Seq[SparkPlan] = {
    // transform rewrites every node of the tree, so empty Projects and ReturnAnswer wrappers are
    // dropped wherever they appear. This lets the shapes in maybeSolrPushdown match plans that
    // Spark wraps in these nodes.
    val cleanedPlan = plan.transform {
      // this removes the top project if it is an empty project
      case p@Project(projectList, child) if projectList == Nil =>
        p.child
      case ReturnAnswer(child) => child
    }

    // When the tree holds no SolrRelation there is nothing to push down.
    val maybeSolrRelation = JoinSupport.findSolrRelationInPlan(cleanedPlan)
    if (maybeSolrRelation.isEmpty) return Nil

    val solrRel = maybeSolrRelation.get

    // Pushdown is skipped when the relation is already marked optimized or its extra options set
    // "optimized" to "true". A missing option, or any other value, allows pushdown.
    if (!solrRel.optimizedPlan && solrRel.conf.getExtraOptions.getOrElse("optimized", "false") != "true") {
      // flag for gathering datasource push down filters
      val alreadyOptimized = cleanedPlan match {
        // A DeserializeToObject root sets optimizedPlan on the SolrRelation object itself. That
        // turns off pushdown for this call and for every later apply call that finds the same
        // relation object.
        case DeserializeToObject(a, b, child) => {
          solrRel.optimizedPlan = true
          logDebug("Set the optimizedPlan flag on SolrRelation in DeserializeToObject plan.")
          true
        }
        case _ => false
      }

      // don't re-process for pushdown if already optimized ...
      if (alreadyOptimized) return Nil

      // A MatchError raised while building a pushdown counts as "no match" and leads to Nil. Any
      // other exception propagates to the planner.
      try {
        // this get applied for each incoming plan piece from Catalyst
        val optPlan = maybeSolrPushdown(provider, cleanedPlan)
        if (optPlan.isDefined) {
          logDebug("Plan "+cleanedPlan.nodeName+" resulted in a push-down of type: "+optPlan.get.getClass.getName)
          return Seq(optPlan.get)
        }
      } catch {
        case m: scala.MatchError => {
          // no match on here, not a problem as Spark's standard strategies will likely have a go after this
          logDebug("No Solr push-down match for plan: "+plan.treeString(true))
        }
      }

    } else {
      if (log.isTraceEnabled)
        log.trace("Plan "+cleanedPlan+" is already optimized to query Solr")
    }

    return Nil
  }

  /**
   * Counts the documents in a relation's collection by rebuilding a SolrConf from its parameters
   * and asking the provider's numFound; hashJoinPlan uses the result to choose fact and dim sides.
   * For partition_by=time, suppose the collection parameter names one collection but the relation
   * resolved to a comma-separated list. Then the list goes under SOLR_COLLECTION_PARAM and the
   * original name under COLLECTION_ALIAS. Example: "logs" with solrRel.collection "logs_a,logs_b"
   * adds "logs_a,logs_b" and alias "logs".
   */
  def numDocs(provider: SolrDataFrameProvider, solrRel: SolrRelation) : Option[Long] = {
    var parameters: Map[String,String] = solrRel.parameters
    if (parameters.contains("partition_by")) {
      parameters.get("partition_by").get match {
        case "time" =>
          if (parameters.contains("collection")) {
            val collection = parameters.get("collection").get
            if (collection.indexOf(",") == -1 && solrRel.collection.indexOf(",") != -1) {
              parameters = parameters ++ Map(SOLR_COLLECTION_PARAM -> solrRel.collection, COLLECTION_ALIAS -> collection)
            }
          }
        case _ =>
      }
    }
    val solrConf = new SolrConf(parameters)
    // Both get calls require the conf to define a collection and a zkhost; if either is missing,
    // get throws NoSuchElementException.
    val collection = solrConf.getCollection.get
    val zkhost = solrConf.getZkHost.get
    val solrQuery: SolrQuery = provider.buildQuery(solrConf)
    provider.numFound(zkhost,collection,solrQuery,solrConf.getCollectionAlias)
  }

  /**
   * Matches the plan against a fixed list of shapes and builds a pushdown for the first one that
   * matches, so case order decides which shape wins. A general case placed above a specific one
   * hides the specific one. A case either returns directly or ends without returning; ending falls
   * out of the match to the handleUnlimitedSelect reset and None.
   */
  def maybeSolrPushdown(provider: SolrDataFrameProvider, plan: LogicalPlan) : Option[SparkPlan] = {

    logDebug("maybeSolrPushdown: plan is a "+plan.getClass.getName+": "+plan.treeString(true))

    // order is important here ... the most specific plans / transforms need to be first
    plan match {
      // Limit over Project over Sort over a second Project sitting directly on the relation. The
      // inner Project can hold rand(seed) aliases used as the sort key, which marks an ORDER BY
      // rand() random sample.
      case GlobalLimit(IntegerLiteral(n), LocalLimit(_, Project(projectList, Sort(order, global, Project(sortProjectList, LogicalRelation(solrRelation: SolrRelation, _, _, _)))))) =>
        logDebug(s"Got a limit plan here: $n with a project list $projectList and sort $order, global? $global, sortProjectList=${sortProjectList} and solrRel $solrRelation")
        // Collects the Long seed of every rand(seed) alias; only the first seed is used below.
        // Example: an alias rand(42) AS r yields Some(42).
        val randSeed = sortProjectList.map {
          case Alias(Rand(Literal(seed, LongType)), _) => Some(seed)
          case _ => None
        }.filter(_.isDefined)
        if (randSeed.isEmpty) {
          // check that the sort expr(s) can be pushed down too
          val noPushdownSortOrder = order.filterNot(_.child.isInstanceOf[AttributeReference])
          if (noPushdownSortOrder.isEmpty) {
            return new FusionSQLOptimizer(plan, solrRelation, sortProjectList, findSolrFunc(sortProjectList), Some(n), Some(order), None).buildPlan(provider, plan.output)
          } else {
            logDebug(s"Sort criteria contains an expression we can't pushdown to Solr: ${order.mkString(", ")}")
          }
        } else {
          // Here the random sample is built from the outer projectList and the limit; the sort
          // order is not passed on.
          val randomSeed: String = randSeed(0).get.toString
          logDebug(s"Trying a random sample pushdown query using random seed: $randomSeed")
          val pushdownQuery = new RandomSamplePushdownQuery(solrRelation, projectList, Some(randomSeed), Some(n), None, None)
          return pushdownQuery.buildPlan(provider, plan.output)
        }

      // Same as the case above, but with a Filter between the inner Project and the relation; the
      // filter expression is handed to the query builder.
      case GlobalLimit(IntegerLiteral(n), LocalLimit(_, Project(projectList, Sort(order, global, Project(sortProjectList, Filter(expr, LogicalRelation(solrRelation: SolrRelation, _, _, _))))))) =>
        logDebug(s"Got a limit plan here: $n with a project list $projectList and sort $order, global? $global, sortProjectList=${sortProjectList} and expr=$expr with solrRel $solrRelation")
        val randSeed = sortProjectList.map {
          case Alias(Rand(Literal(seed, LongType)), _) => Some(seed)
          case _ => None
        }.filter(_.isDefined)
        if (randSeed.isEmpty) {
          // check that the sort expr(s) can be pushed down too
          val noPushdownSortOrder = order.filterNot(_.child.isInstanceOf[AttributeReference])
          if (noPushdownSortOrder.isEmpty) {
            return new FusionSQLOptimizer(plan, solrRelation, sortProjectList, findSolrFunc(sortProjectList), Some(n), Some(order), Some(expr)).buildPlan(provider, plan.output)
          } else {
            logDebug(s"Sort criteria contains an expression we can't pushdown to Solr: ${order.mkString(", ")}")
          }
        } else {
          val randomSeed: String = randSeed(0).get.toString
          logDebug(s"Trying a random sample pushdown query using random seed: $randomSeed, expr: $expr")
          val pushdownQuery = new RandomSamplePushdownQuery(solrRelation, projectList, Some(randomSeed), Some(n), None, Some(expr))
          return pushdownQuery.buildPlan(provider, plan.output)
        }

      // match for select f, b from foo order by x limit n
      case GlobalLimit(IntegerLiteral(n), LocalLimit(_, Sort(order, global, Project(projectList, LogicalRelation(solrRelation: SolrRelation, _, _, _))))) =>
        logDebug(s"Got a limit plan here: $n with a project list $projectList and sort $order, global? $global, and solrRel $solrRelation")
        return new FusionSQLOptimizer(plan, solrRelation, projectList, findSolrFunc(projectList), Some(n), Some(order), None).buildPlan(provider, plan.output)

      // match for select f, b from foo order by x
      case Sort(order, global, Project(projectList, LogicalRelation(solrRelation: SolrRelation, _, _, _))) =>
        logDebug(s"Project list ${projectList} and sort ${order}, global? ${global}, and solrRel ${solrRelation}")
        return new FusionSQLOptimizer(plan, solrRelation, projectList, findSolrFunc(projectList), None, Some(order), None).buildPlan(provider, plan.output)

      // Limited, sorted projection that has a WHERE clause.
      case GlobalLimit(IntegerLiteral(n), LocalLimit(_, Sort(order, global, Project(projectList, Filter(expr, LogicalRelation(solrRelation: SolrRelation, _, _, _)))))) =>
        logDebug(s"Got a limit plan here: $n with a project list $projectList and sort $order, global? $global, and solrRel $solrRelation and expr $expr")
        return new FusionSQLOptimizer(plan, solrRelation, projectList, findSolrFunc(projectList), Some(n), Some(order), Some(expr)).buildPlan(provider, plan.output)

      // Limit and sort directly on the relation with no projection, so empty projection and Solr
      // function lists are passed.
      case GlobalLimit(IntegerLiteral(n), LocalLimit(_, Sort(order, global, LogicalRelation(solrRelation: SolrRelation, _, _, _)))) =>
        logDebug(s"Got a limit plan here: $n with sort $order, global? $global, and solrRel $solrRelation")
        return new FusionSQLOptimizer(plan, solrRelation, Seq.empty, Seq.empty, Some(n), Some(order), None).buildPlan(provider, plan.output)

      case Sort(order, global, LogicalRelation(solrRelation: SolrRelation, _, _, _)) =>
        logDebug(s"Got a plan with sort ${order}, global? ${global}, and solrRel ${solrRelation}")
        return new FusionSQLOptimizer(plan, solrRelation, Seq.empty, Seq.empty, None, Some(order), None).buildPlan(provider, plan.output)

      case Sort(order, global, Project(projectList, Filter(expr, LogicalRelation(solrRelation: SolrRelation, _, _, _)))) =>
        logDebug(s"Project list ${projectList} and sort ${order}, global? ${global}, and solrRel ${solrRelation} and expr ${expr}")
        return new FusionSQLOptimizer(plan, solrRelation, projectList, findSolrFunc(projectList), None, Some(order), Some(expr)).buildPlan(provider, plan.output)

      // Limited, filtered projection with no sort; the limit n is the only bound passed.
      case GlobalLimit(IntegerLiteral(n), LocalLimit(_, Project(projectList, Filter(expr, LogicalRelation(solrRelation: SolrRelation, _, _, _))))) =>
        val textMatchPushdownQuery = new FusionSQLOptimizer(plan, solrRelation, projectList, findSolrFunc(projectList), Some(n), None, Some(expr))
        return textMatchPushdownQuery.buildPlan(provider, plan.output)

      case GlobalLimit(IntegerLiteral(n), LocalLimit(_, Project(projectList, LogicalRelation(solrRelation: SolrRelation, _, _, _)))) =>
        val textMatchPushdownQuery = new FusionSQLOptimizer(plan, solrRelation, projectList, findSolrFunc(projectList), Some(n), None, None)
        return textMatchPushdownQuery.buildPlan(provider, plan.output)

      // count distinct over a single field
      case Aggregate(Seq(AttributeReference(countOverField, countOverFieldType, _, _)), aggregateExpressions, Aggregate(groupBy, _, Project(projectList, projectChild))) =>
        logDebug(s"aggregate(output=${plan.output}): countOverField=$countOverField ($countOverFieldType), aggregateExpressions=$aggregateExpressions, groupBy=$groupBy, projectList=$projectList, projectChild=$projectChild")
        // Set only when a count(<int literal>) alias appears; without such an alias the case ends
        // without returning.
        var countAlias: Option[String] = None
        // only the count(1) alias and the counted field itself are allowed
        aggregateExpressions.foreach {
          case Alias(AggregateExpression(Count(Seq(IntegerLiteral(_))), _, _, _), aliasName) =>
            countAlias = Some(aliasName)
          case attr: AttributeReference if attr.name == countOverField =>
          // Any other aggregate expression makes maybeSolrPushdown return None at once, which also
          // skips the handleUnlimitedSelect reset at the end.
          case _ =>
            return None
        }
        if (countAlias.isDefined) {
          // Only a relation, or a filtered relation, under the Project can be counted in Solr.
          projectChild match {
            case LogicalRelation(solrRelation: SolrRelation, _, _, _) =>
              val pushdownQuery = new CountDistinctPushdownQuery(solrRelation, projectList, countOverField, countOverFieldType, countAlias.get)
              return pushdownQuery.buildPlan(provider, plan.output)
            case Filter(expr, LogicalRelation(solrRelation: SolrRelation, _, _, _)) =>
              val pushdownQuery = new CountDistinctPushdownQuery(solrRelation, projectList, countOverField, countOverFieldType, countAlias.get, Some(expr))
              return pushdownQuery.buildPlan(provider, plan.output)
            case _ =>
              logDebug(s"un-matched count distinct Project child $projectChild of type ${projectChild.getClass.getName}")
          }
        }

      // An ungrouped count of an integer literal, as in select count(*) from t, goes to countPlan
      // with the single alias as the name of the output column.
      case Aggregate(Nil, Seq(Alias(AggregateExpression(Count(Seq(IntegerLiteral(_))), _, _, _), name)), child) =>
        return countPlan(Array(name), child, plan.output)

      // Project over a HAVING count(1) > 0 filter over an ungrouped Aggregate. The loop accepts
      // only count and sum aggregates over a literal or a column, and exits with None on anything
      // else.
      case Project(projectList, Filter(GreaterThan(AttributeReference("count(1)", _, _, _), Literal(0, _)), Aggregate(Nil, aggregateExpressions, logicalPlan))) =>
        logDebug(s"Possible count(1) plan: ${plan.treeString(true)}")
        aggregateExpressions.foreach {
          case Alias(AggregateExpression(Count(Seq(Literal(v, vt))), _, _, _), name) =>
            logDebug(s"count alias name=$name with v=$v and vt=$vt")
          case Alias(AggregateExpression(Sum(Literal(v, vt)), _, _, _), name) =>
            logDebug(s"sum alias name=$name with v=$v of type $vt")
          case Alias(AggregateExpression(Sum(AttributeReference(attrName, attrType, _, _)), _, _, _), name) =>
            logDebug(s"sum alias name=$name with sum over $attrName of type $attrType")
          case ae =>
            logDebug(s"un-matched ae is $ae of type ${ae.getClass.getName}: ${ae.treeString(true)}")
            return None
        }
        // An inner join underneath gets its aggregates built with no grouping and goes to
        // hashJoinPlan without a limit. Any other child is counted by countPlan, and the filter
        // wraps the result.
        val pushdownResult = logicalPlan match {
          case Project(joinProject, Join(left, right, _: InnerLike, condition)) =>
            val aggs = buildAggs(Seq.empty, aggregateExpressions, plan.output)
            hashJoinPlan(plan, projectList, left, right, joinProject, condition, None, aggs)
          case _ =>
            // every output column holds the count, so the first one > 0 is the HAVING count(1) > 0
            countPlan(plan.output.map(a => a.name), logicalPlan, plan.output)
              .map(p => FilterExec(GreaterThan(p.output.head, Literal.default(p.output.head.dataType)), p))
        }
        return pushdownResult

      // The aggregate shapes run from the most wrapped (limit, sort and HAVING) down to a bare
      // Aggregate over a Project. Each goes to aggPlan, with the HAVING filter, the sort order and
      // the limit n passed when present.
      case GlobalLimit(IntegerLiteral(n), LocalLimit(_, Sort(order, _, Project(outerProject, Filter(havingFilter, Aggregate(groupingExpressions, aggregateExpressions, Project(projectList, projectChild))))))) =>
        return aggPlan(plan, groupingExpressions, aggregateExpressions, projectList, projectChild, plan.output, Some(havingFilter), Some(order), Some(n))

      case GlobalLimit(IntegerLiteral(n), LocalLimit(_, Sort(order, _, Aggregate(groupingExpressions, aggregateExpressions, Project(projectList, projectChild))))) =>
        return aggPlan(plan, groupingExpressions, aggregateExpressions, projectList, projectChild, plan.output, None, Some(order), Some(n))

      case GlobalLimit(IntegerLiteral(n), LocalLimit(_, Aggregate(groupingExpressions, aggregateExpressions, Project(projectList, projectChild)))) =>
        return aggPlan(plan, groupingExpressions, aggregateExpressions, projectList, projectChild, plan.output, None, None, Some(n))

      case Sort(order, _, Aggregate(groupingExpressions, aggregateExpressions, Project(projectList, projectChild))) =>
        return aggPlan(plan, groupingExpressions, aggregateExpressions, projectList, projectChild, plan.output, None, Some(order))

      case Sort(order, _, Project(outerProject, Filter(havingFilter, Aggregate(groupingExpressions, aggregateExpressions, Project(projectList, projectChild))))) =>
        return aggPlan(plan, groupingExpressions, aggregateExpressions, projectList, projectChild, plan.output, Some(havingFilter), Some(order), None)

      case Project(outerProject, Filter(havingFilter, Aggregate(groupingExpressions, aggregateExpressions, Project(projectList, projectChild)))) =>
        return aggPlan(plan, groupingExpressions, aggregateExpressions, projectList, projectChild, plan.output, Some(havingFilter), None, None)

      case Aggregate(groupingExpressions, aggregateExpressions, Project(projectList, projectChild)) =>
        return aggPlan(plan, groupingExpressions, aggregateExpressions, projectList, projectChild, plan.output)

      // An aggregate over a limited subquery must only see the limited rows, so it is left to Spark.
      case Aggregate(groupingExpressions, aggregateExpressions, GlobalLimit(IntegerLiteral(n), LocalLimit(_, Project(projectList, projectChild)))) =>
        logDebug(s"Aggregate over a subquery with limit $n is not pushed down to Solr")

      // Limited projection over an inner join. It goes to hashJoinPlan only when no Aggregate
      // exists anywhere under the limit, and the projection then serves as both the output list
      // and the join projection.
      case GlobalLimit(IntegerLiteral(n), LocalLimit(_, Project(projectList, Join(left, right, _: InnerLike, condition)))) =>
        val aggInPlan = findAggInPlan(plan)
        if (aggInPlan.isEmpty) {
          return hashJoinPlan(plan, projectList, left, right, projectList, condition, Some(n))
        }

      // match for select f, b from foo where ...
      case Project(projectList, Filter(expr, LogicalRelation(solrRelation: SolrRelation, _, _, _))) =>
        // A conjunct of the form rand(seed) < or <= constant turns the filter into a random sample
        // at that percentage; the full filter expression is still passed on.
        val maybeRand = findRand(expr)
        if (maybeRand.isDefined) {
          val randExpr = maybeRand.get
          logDebug(s"Got a rand filter expression here: $randExpr")
          val pushdownQuery = new RandomSamplePushdownQuery(solrRelation, projectList, randExpr.seed, None, Some(randExpr.pct), Some(expr))
          return pushdownQuery.buildPlan(provider, plan.output)
        }
        // A handleUnlimitedSelect value of 1 allows a select without a limit to run in Solr.
        // Otherwise the optimizer is only built through validateOnly(), its result is discarded,
        // and None is returned directly, so the reset below is not reached.
        if (provider.getHandleUnlimitedSelect.get == 1) {
          val textMatchPushdownQuery = new FusionSQLOptimizer(plan, solrRelation, projectList, findSolrFunc(projectList), None, None, Some(expr))
          return textMatchPushdownQuery.buildPlan(provider, plan.output)
        } else {
          // don't push this down to Solr unless we have a limit
          val textMatchPushdownQuery = new FusionSQLOptimizer(plan, solrRelation, projectList, findSolrFunc(projectList), None, None, Some(expr))
          textMatchPushdownQuery.validateOnly().buildPlan(provider, plan.output)
          return None
        }

      // match for select f, b from foo
      case Project(projectList, LogicalRelation(solrRelation: SolrRelation, _, _, _)) =>
        // Follows the same handleUnlimitedSelect rule as the filtered projection above, here
        // without a filter.
        if (provider.getHandleUnlimitedSelect.get == 1) {
          return new FusionSQLOptimizer(plan, solrRelation, projectList, findSolrFunc(projectList)).buildPlan(provider, plan.output)
        } else {
          // don't push this down to Solr unless we have a limit
          new FusionSQLOptimizer(plan, solrRelation, projectList, findSolrFunc(projectList)).validateOnly().buildPlan(provider, plan.output)
          return None
        }

      case GlobalLimit(IntegerLiteral(n), LocalLimit(_, Filter(expr, LogicalRelation(solrRelation: SolrRelation, _, _, _)))) =>
        return new FusionSQLOptimizer(plan, solrRelation, Seq.empty, Seq.empty, Some(n), None, Some(expr)).buildPlan(provider, plan.output)

      case GlobalLimit(IntegerLiteral(n), LocalLimit(_, LogicalRelation(solrRelation: SolrRelation, _, _, _))) =>
        return new FusionSQLOptimizer(plan, solrRelation, Seq.empty, Seq.empty, Some(n), None, None).buildPlan(provider, plan.output)

      // A sort over a filtered relation is pushed down with no projection and no limit, whatever
      // handleUnlimitedSelect holds.
      case Sort(order, _, Filter(expr, LogicalRelation(solrRelation: SolrRelation, _, _, _))) =>
        return new FusionSQLOptimizer(plan, solrRelation, Seq.empty, Seq.empty, None, Some(order), Some(expr)).buildPlan(provider, plan.output)

      // A bare filter follows the handleUnlimitedSelect rule, so an unsorted, unlimited filter
      // without the flag stays with Spark.
      case Filter(expr, LogicalRelation(solrRelation: SolrRelation, _, _, _)) =>
        if (provider.getHandleUnlimitedSelect.get == 1) {
          return new FusionSQLOptimizer(plan, solrRelation, Seq.empty, Seq.empty, None, None, Some(expr)).buildPlan(provider, plan.output)
        } else {
          // don't push this down to Solr unless we have a limit
          new FusionSQLOptimizer(plan, solrRelation, Seq.empty, Seq.empty, None, None, Some(expr)).validateOnly().buildPlan(provider, plan.output)
          return None
        }

      // a bare Solr relation without any where clause
      case LogicalRelation(solrRelation: SolrRelation, _, _, _) =>
        // Unlike the filtered cases, a bare relation is pushed down without checking
        // handleUnlimitedSelect.
        return new FusionSQLOptimizer(plan, solrRelation, Seq.empty, Seq.empty, None, None, None).buildPlan(provider, plan.output)

      // Unmatched shapes land here. Cases above that end without returning also fall through to
      // the reset and None below.
      case _ =>
        logDebug(s"un-matched plan: $plan is a ${plan.getClass.getName}")
    }

    // reset the handleUnlimitedSelect feature before returning None
    provider.setHandleUnlimitedSelect(0)
    None
  }

  /**
   * Depth-first search that checks a node before its children and visits children from left to
   * right. It returns the first Aggregate found, or None when the tree holds none.
   */
  def findAggInPlan(plan: LogicalPlan) : Option[Aggregate] = {
    plan match {
      case aggPlan: Aggregate => Some(aggPlan)
      case _ => plan.children.flatMap(child => findAggInPlan(child)).headOption
    }
  }

  /**
   * Pushes an inner equi-join of two Solr relations down as a hash join when the larger side
   * exceeds fusion.sql.join_sample_threshold (default 50000). The side with more documents becomes
   * the fact side, and a tie makes the left side fact. Example: left 80000, right 1000 and
   * threshold 50000 give max 80000 > 50000, so left is fact. It returns None when the condition
   * yields no join fields, a side lacks a SolrRelation, a count is unknown, or both counts are at
   * or under the threshold.
   */
  def hashJoinPlan(
    plan: LogicalPlan,
    projectList : Seq[NamedExpression],
    left : LogicalPlan,
    right : LogicalPlan,
    joinProject : Seq[NamedExpression],
    condition : Option[Expression],
    limit : Option[Integer] = None,
    aggs : Option[Aggs] = None,
    sort : Option[Seq[SortOrder]] = None) : Option[SparkPlan] =
  {
    logDebug(s"Got a possible hashJoin plan with limit=$limit, project list $projectList "+
      s"and join: left=$left, right=$right, aggs=$aggs")

    // The join keys come back as a pair. Its order is swapped below when the right side is fact,
    // so that it follows the fact-then-dim order of the other arguments.
    val join = JoinSupport.getInnerJoinFields(condition)
    if (join.isEmpty)
      return None

    val maybeSolrRelLeft = JoinSupport.findSolrRelationInPlan(left)
    val maybeSolrRelRight = JoinSupport.findSolrRelationInPlan(right)

    if (maybeSolrRelLeft.isDefined && maybeSolrRelRight.isDefined) {
      val leftRel = maybeSolrRelLeft.get
      val rightRel = maybeSolrRelRight.get

      val numDocsInLeft = numDocs(provider, leftRel)
      logDebug(s"numDocsInLeft: $numDocsInLeft, leftRel.conf: ${leftRel.conf}")
      val numDocsInRight = numDocs(provider, rightRel)
      logDebug(s"numDocsInRight: $numDocsInRight, rightRel.conf: ${rightRel.conf}")

      if (numDocsInLeft.isDefined && numDocsInRight.isDefined) {
        val max: Long = math.max(numDocsInLeft.get, numDocsInRight.get)
        val thres = provider.getConfiguration
          .getInt("fusion.sql.join_sample_threshold", 50000)
        // A maximum exactly equal to the threshold still counts as small and is left to Spark.
        if (max <= thres) {
          logDebug(s"Max docs $max is less than configured fusion.sql.join_sample_threshold $thres, no need for pushdown")
          return None
        }

        if (numDocsInLeft.get >= numDocsInRight.get) {
          // left is fact, right is dim
          val joinKeys = join.get
          val hashJoinPushdownQuery = new HashJoinPushdownQuery(projectList, limit,
            leftRel, left, numDocsInLeft.get, joinKeys, // fact
            rightRel, right, numDocsInRight.get, aggs, sort) // dim
          return hashJoinPushdownQuery.buildPlan(provider, plan.output)
        } else {
          // right is fact, left is dim
          val joinKeys = (join.get._2, join.get._1)
          val hashJoinPushdownQuery = new HashJoinPushdownQuery(projectList, limit,
            rightRel, right, numDocsInRight.get, joinKeys, // fact
            leftRel, left, numDocsInLeft.get, aggs, sort) // dim
          return hashJoinPushdownQuery.buildPlan(provider, plan.output)
        }

      } else {
        logDebug(s"Couldn't determine number of docs in either left ($numDocsInLeft) or right ($numDocsInRight) relation")
      }
    }

    None
  }

  /**
   * Maps one Spark aggregate function to an Agg holding the output alias, a temporary alias, the
   * source field, a Solr-style function string, the result type and the original function text.
   * Unsupported functions give None, which makes buildAggs give up. Casts around the column are
   * looked through: min and max keep the column's own type, sum over a cast takes the cast's type,
   * and avg is always DoubleType.
   */
  def aggFuncToAgg(af: AggregateFunction, aliasName: String, isDistinct: Boolean) : Option[Agg] = {

    // temporary alias for this aggregation
    val tempAlias = UUIDUtils.shortAlphanumeric(6)

    af match {
      case Average(AttributeReference(avgOver, _, _, _)) =>
        Some(Agg(aliasName, tempAlias, Some(avgOver), s"avg($avgOver)", DataTypes.DoubleType, af.toString()))
      case Average(Cast(AttributeReference(avgOver, _, _, _), _, _)) =>
        Some(Agg(aliasName, tempAlias, Some(avgOver), s"avg($avgOver)", DataTypes.DoubleType, af.toString()))
      case Min(AttributeReference(minOver, minOverType, _, _)) =>
        Some(Agg(aliasName, tempAlias, Some(minOver), s"min($minOver)", minOverType, af.toString()))
      case Min(Cast(AttributeReference(minOver, minOverType, _, _), _, _)) =>
        Some(Agg(aliasName, tempAlias, Some(minOver), s"min($minOver)", minOverType, af.toString()))
      case Max(AttributeReference(maxOver, maxOverType, _, _)) =>
        Some(Agg(aliasName, tempAlias, Some(maxOver), s"max($maxOver)", maxOverType, af.toString()))
      case Max(Cast(AttributeReference(maxOver, maxOverType, _, _), _, _)) =>
        Some(Agg(aliasName, tempAlias, Some(maxOver), s"max($maxOver)", maxOverType, af.toString()))
      // A sum of a literal has no source field; sum(1) gives the string "sum(1)" typed LongType.
      case Sum(Literal(v, _)) =>
        Some(Agg(aliasName, tempAlias, None, s"sum($v)", DataTypes.LongType, af.toString()))
      case Sum(AttributeReference(sumOver, sumOverType, _, _)) =>
        Some(Agg(aliasName, tempAlias, Some(sumOver), s"sum($sumOver)", sumOverType, af.toString()))
      case Sum(Cast(AttributeReference(sumOver, _, _, _), castType, _)) =>
        Some(Agg(aliasName, tempAlias, Some(sumOver), s"sum($sumOver)", castType, af.toString()))
      // A count over an integer literal and a non-distinct count over a column both become
      // "count(1)". Only the second keeps the column as its field.
      case Count(Seq(IntegerLiteral(_))) =>
        Some(Agg(aliasName, tempAlias, None, "count(1)", DataTypes.LongType, af.toString()))
      case Count(Seq(AttributeReference(countOver, _, _, _))) =>
        if (isDistinct) {
          Some(Agg(aliasName, tempAlias, Some(countOver), s"count(DISTINCT $countOver)", DataTypes.LongType, af.toString(), isDistinct = isDistinct))
        } else {
          Some(Agg(aliasName, tempAlias, Some(countOver), "count(1)", DataTypes.LongType, af.toString(), isDistinct = isDistinct))
        }
      // Percentile fractions are scaled to percents: 0.5 gives "50.0", and an array [0.25, 0.75]
      // gives "25.0,75.0". Any other literal is parsed from its text as a Double, which throws for
      // non-numeric text. The third argument must be a literal, and the result type is the
      // function's own data type.
      case ApproximatePercentile(Cast(AttributeReference(percentileOver, _, _, _), _, _), Literal(percentageExpression, _), _: Literal, _, _) =>
        val percentileValue = percentageExpression match {
          case percent: ArrayData =>
            percent.toDoubleArray().map(percentValue => percentValue * 100).mkString(",")
          case percent: Double =>
            (percent * 100).toString
          case _ =>
            (java.lang.Double.valueOf(percentageExpression.toString) * 100).toString
        }
        Some(Agg(aliasName, tempAlias, Some(percentileOver), s"percentile($percentileOver, $percentileValue)", af.dataType, af.toString()))
      // Same conversion as above, for a column given without a cast.
      case ApproximatePercentile(AttributeReference(percentileOver, _, _, _), Literal(percentageExpression, _), _: Literal, _, _) =>
        val percentileValue = percentageExpression match {
          case percent: ArrayData =>
            percent.toDoubleArray().map(percentValue => percentValue * 100).mkString(",")
          case percent: Double =>
            (percent * 100).toString
          case _ =>
            (java.lang.Double.valueOf(percentageExpression.toString) * 100).toString
        }
        Some(Agg(aliasName, tempAlias, Some(percentileOver), s"percentile($percentileOver, $percentileValue)", af.dataType, af.toString()))
      case _ =>
        logDebug(s"Aggregation function $af of type ${af.getClass.getName} not supported, ${af.toJSON}")
        None
    }
  }

  /**
   * Turns grouping and aggregate expressions into an Aggs description. It returns None as soon as
   * any expression falls outside the supported forms, which stops the pushdown.
   */
  def buildAggs(groupingExpressions: Seq[Expression], aggregateExpressions: Seq[NamedExpression], output: Seq[Attribute]) : Option[Aggs] = {

    // timeSeries ends up true only when the single grouping expression is a date_format call. A
    // date_format next to other grouping expressions returns None, and any other expression sets
    // the flag to false.
    var timeSeries: Boolean = false;
    for (expr <- groupingExpressions) {
      expr match {
        case DateFormatClass(left, right, _) => {
          if (groupingExpressions.length > 1) {
            // don't yet support nested aggs with a time dimension
            return None
          }
          timeSeries = true
        }
        case _ =>  timeSeries = false
      }
    }

    // Grouping expressions that are not a time series are cast to AttributeReference to get their
    // names, so each one must be a plain column here.
    val groupingFields = if (!timeSeries) groupingExpressions.map(expr => expr.asInstanceOf[AttributeReference].name) else Seq[String]()

    // Maps a source column name, or for date_format the text "left:right" of its two arguments, to
    // the output alias.
    var aliasMap = Map[String, String]()

    val aggs = ListBuffer[Agg]()
    for (expr <- aggregateExpressions) {
      expr match {
        // Every aggregate function must convert; a single failure returns None for the whole set.
        case alias @ Alias(AggregateExpression(aggFunc,_,isDistinct,_), aliasName) =>
          aggFuncToAgg(aggFunc,alias.name,isDistinct) match {
            case Some(agg) => aggs += agg
            case None => return None
          }
        // A date_format projection is accepted only with time-series grouping; otherwise the query
        // groups by one thing and projects another.
        case alias @ Alias(DateFormatClass(left, right, _), aliasName) =>
          if (timeSeries) {
            aliasMap += (left.toString()+":"+right.toString() -> alias.name)
          } else {
            return None // this happens if grouping by one thing and projecting something else
          }
        // Aliased and bare columns must be grouping fields. With time-series grouping,
        // groupingFields is empty, so any column projection returns None.
        case alias @ Alias(attr: AttributeReference, _) =>
          val attrName = attr.name
          aliasMap += (attrName -> alias.name)
          if (!groupingFields.contains(attrName)) {
            logInfo(s"Alias in agg not expected: ${alias.toJSON} with attr name=$attrName")
            return None // this is something other than a grouping field or an aggregator
          }
        case attr: AttributeReference =>
          if (!groupingFields.contains(attr.name)) {
            logInfo(s"Attribute Reference in agg not expected: $attr with name=${attr.name}")
            return None
          }
        case _ =>
          logInfo(s"Un-supported aggregateExpression $expr: ${expr.toJSON}")
          return None
      }
    }

    if (aggs.nonEmpty) {
      // keep only the first agg per function, later ones are mapped onto its alias
      val aggsUnique: mutable.ListBuffer[Agg] = ListBuffer[Agg]()
      val aggsUniqueMap: mutable.HashMap[String, String] = mutable.HashMap[String,String]()
      val duplicateAggs: mutable.HashMap[String, String] = mutable.HashMap[String, String]()

      // Example: two Aggs with an equal func, aliased a first and then b, keep only a's Agg, and
      // duplicateAggs maps b's originalAlias to a's.
      for (agg <- aggs.distinct) {
        if (aggsUniqueMap.contains(agg.func)) {
          duplicateAggs += (agg.originalAlias -> aggsUniqueMap.get(agg.func).get)
        } else {
          aggsUnique += agg
          aggsUniqueMap += (agg.func -> agg.originalAlias)
        }
      }
      Some(Aggs(groupingExpressions, aliasMap, aggsUnique.toList, duplicateAggs.toMap, timeSeries))
    } else {
      // With no aggregate functions, as in a plain GROUP BY, the empty list passes through with no
      // duplicates.
      Some(Aggs(groupingExpressions, aliasMap, aggs, Map(), timeSeries))
    }
  }

  /**
   * Builds Aggs, then chooses a pushdown by what sits under the grouping Project. A relation or
   * filtered relation goes to AggPushdownQuery with the HAVING filter, sort and limit. An inner
   * join of two Solr relations tries a domain facet pushdown or hashJoinPlan, and anything else
   * gives None.
   */
  def aggPlan(
               plan: LogicalPlan,
               groupingExpressions: Seq[Expression],
               aggregateExpressions: Seq[NamedExpression],
               projectList: Seq[NamedExpression],
               projectChild: LogicalPlan,
               output: Seq[Attribute],
               havingFilter: Option[Expression] = None,
               sort: Option[Seq[SortOrder]] = None,
               topN: Option[Integer] = None) : Option[SparkPlan] = {

    logDebug(s"aggPlan: aggregate(output=$output): groupingExpressions: ${groupingExpressions.mkString(", ")}, aggregateExpressions=${aggregateExpressions.mkString(", ")}, havingFilter=$havingFilter")

    val aggs = buildAggs(groupingExpressions, aggregateExpressions, output)
    logDebug(s"aggs=$aggs")
    if (aggs.isDefined) {
      logger.debug(s"projectChild is: $projectChild of type: ${projectChild.getClass.getName}")
      projectChild match {

        case LogicalRelation(solrRelation: SolrRelation, _, _, _) =>
          val pushdownQuery = new AggPushdownQuery(plan, output,
            solrRelation, projectList, groupingExpressions, aggs.get, havingFilter, None, sort, topN, aggs.get.aliasMap)
          return pushdownQuery.buildPlan(provider, output)

        case Filter(expr, LogicalRelation(solrRelation: SolrRelation, _, _, _)) =>
          logDebug(s"Filter expression for aggregation: $expr: ${expr.toJSON}")
          val pushdownQuery = new AggPushdownQuery(plan, output,
            solrRelation, projectList, groupingExpressions, aggs.get, havingFilter, Some(expr), sort, topN, aggs.get.aliasMap)
          return pushdownQuery.buildPlan(provider, output)

        // A join needs an equality condition and no HAVING filter.
        case Join(left, right, _: InnerLike, condition) =>
          val equalTo = JoinSupport.isEqualToExpression(condition)
          if (equalTo.isEmpty)
            return None

          if (havingFilter.isDefined)
            return None

          val maybeSolrRelLeft = JoinSupport.findSolrRelationInPlan(left)
          val maybeSolrRelRight = JoinSupport.findSolrRelationInPlan(right)
          if (maybeSolrRelLeft.isDefined && maybeSolrRelRight.isDefined) {

            // A domain facet pushdown needs a domain_join_key extra option on both relations. If
            // either is missing, the join is tried as a hash join instead.
            val leftDomainJoinKey = maybeSolrRelLeft.get.conf.getExtraOptions.get("domain_join_key")
            val rightDomainJoinKey = maybeSolrRelRight.get.conf.getExtraOptions.get("domain_join_key")
            if (leftDomainJoinKey.isEmpty || rightDomainJoinKey.isEmpty)
              return hashJoinPlan(plan, projectList, left, right, projectList, condition, topN, aggs, sort)

            // Each side of the equality yields a column name only when it is a plain column
            // reference.
            val eqLeft =
              equalTo.get.left match {
                case AttributeReference(name,_,_,_) => Some(name)
                case _ => None
              }
            val eqRight =
              equalTo.get.right match {
                case AttributeReference(name,_,_,_) => Some(name)
                case _ => None
              }
            log.debug(s"INNER Join: left domain join key=$leftDomainJoinKey, left join key: $eqLeft, right domain join key=$rightDomainJoinKey, right join key: $eqRight")

            // Both equality columns must equal their relation's domain_join_key, in left-right
            // order. Otherwise only a debug line is logged and the method ends with None.
            if (leftDomainJoinKey.get != eqLeft.getOrElse("") || rightDomainJoinKey.get != eqRight.getOrElse("")) {
              if (log.isDebugEnabled)
                log.debug(s"INNER Join is not using domain join keys, no join pushdown available.")
            } else {
              val pushdownQuery = new DomainFacetPushdownQuery(
                output,
                aggs.get.aliasMap,
                maybeSolrRelLeft.get,
                (leftDomainJoinKey.get, rightDomainJoinKey.get),
                projectList,
                groupingExpressions,
                aggs.get.aggs,
                left,
                right,
                maybeSolrRelRight.get,
                sort,
                None)
              // When the domain facet builder yields no plan, hashJoinPlan is tried only if there
              // are no aggregate functions. In every other case the method logs and returns None.
              val maybeSparkPlan = pushdownQuery.buildPlan(provider, output)
              if (maybeSparkPlan.isDefined)
                return maybeSparkPlan
              else {
                if (aggs.get.aggs.isEmpty) {
                  logger.debug("Can't apply domain facet pushdown, trying hashJoin")
                  return hashJoinPlan(plan, projectList, left, right, projectList, condition, topN, aggs, sort)
                }
              }
            }
          }

          if (log.isDebugEnabled)
            log.debug("Push-down with a INNER Join in an aggregation not supported yet!")

          return None

        case _ =>
          if (log.isDebugEnabled)
            log.debug(s"un-matched aggregation Project child $projectChild")
      }
    }

    None
  }

  /**
   * Counts documents in Solr, reporting the count under each alias in countAliases. A bare
   * relation is counted whole, a Filter whose direct child is a Solr relation is counted with the
   * filter condition, and any other child gives None.
   */
  def countPlan(countAliases: Seq[String], child: LogicalPlan, output: Seq[Attribute]) : Option[SparkPlan] = {
    child match {
      case LogicalRelation(solrRelation: SolrRelation, _, _, _) =>
        return new CountSolrPushdownQuery(solrRelation, countAliases, None).buildPlan(provider, output)
      case f : Filter =>
        // The return inside foreach leaves countPlan with the plan for the first Solr child.
        f.children.foreach {
          case LogicalRelation(solrRelation: SolrRelation, _, _, _) =>
            return new CountSolrPushdownQuery(solrRelation, countAliases, Some(f.condition)).buildPlan(provider, output)
          case _ =>
        }
      case _ =>
        logDebug(s"un-matched agg child of type ${child.getClass.getName}: ${child.treeString(true)}")
    }
    None
  }

  /**
   * Keeps, in projection order, each aliased ScalaUDF whose function class matchSolrFunc
   * recognises. Other projections are skipped, so the result may be empty.
   */
  def findSolrFunc(projectList: Seq[NamedExpression]) : Seq[SolrFunc] = {
    val funcs = ListBuffer[SolrFunc]()
    projectList.foreach {
      case Alias(udf: ScalaUDF, alias) =>
        val maybeSolrFunc = SolrPushdownStrategy.matchSolrFunc(udf.function.getClass.getName, udf.dataType, udf.children, alias)
        if (maybeSolrFunc.isDefined) {
          funcs += maybeSolrFunc.get
        }
      case _ =>
    }
    funcs
  }

  // finds rand() <= const or rand() < const
  def findRand(expr: Expression) : Option[RandExpr] = {
    // Searches AND trees left side first; other operators such as OR are not searched. Example:
    // rand(42) <= 0.1 AND x = 1 gives RandExpr(Some("42"), "0.1").
    expr match {
      case LessThanOrEqual(Rand(Literal(seed, _)), Literal(samplePct, _)) =>
        return Some(RandExpr(Some(seed.toString), samplePct.toString))
      case LessThan(Rand(Literal(seed, _)), Literal(samplePct, _)) =>
        return Some(RandExpr(Some(seed.toString), samplePct.toString))
      case And(left, right) =>
        val maybeRand = findRand(left)
        if (maybeRand.isDefined) {
          return maybeRand
        } else {
          return findRand(right)
        }
      case _ => // unhandled expression type
    }
    None
  }
}

/**
 * Installs and removes the strategy on a SQLContext and registers the UDFs whose runtime class
 * names let the strategy find Solr functions in a projection.
 */
object SolrPushdownStrategy {
  /**
   * Case-insensitive pattern in which group 1 holds the optional " lazy" and group 2 the rest, so
   * "CACHE LAZY TABLE t" gives t.
   */
  val cacheTableRegex = Pattern.compile("cache( lazy)? table (.*)", Pattern.CASE_INSENSITIVE)

  /**
   * Adds the strategy at most once per SQLContext. If any SolrPushdownStrategy is already in
   * extraStrategies, nothing is added and no UDFs are registered again.
   */
  def addPushdownStrategyIfNeeded(sqlContext: SQLContext, provider: SolrDataFrameProvider): Unit = {
    val strategies: Seq[Strategy] = sqlContext.experimental.extraStrategies
    val alreadyRegistered = strategies.exists(p => p.isInstanceOf[SolrPushdownStrategy])
    if (!alreadyRegistered) {
      val strat = new SolrPushdownStrategy(provider)
      sqlContext.experimental.extraStrategies ++= Seq(strat)
      registerSolrUDFLong(sqlContext)
      registerSolrUDFString(sqlContext)
      registerSolrUDFDouble(sqlContext)
      registerSolrUDFBoolean(sqlContext)
      registerSolrQueryUDF(sqlContext)
      registerSolrScoreUDF(sqlContext)
      strat.logger.info("Installed the SolrPushdownStrategy into the SQLContext extraStrategies.")
    }
  }

  /**
   * Drops every SolrPushdownStrategy instance and leaves other extra strategies in place; the UDFs
   * stay registered.
   */
  def removePushdownStrategyIfExists(sqlContext: SQLContext): Unit = {
    sqlContext.experimental.extraStrategies =
      sqlContext.experimental.extraStrategies.filterNot(_.isInstanceOf[SolrPushdownStrategy])
  }

  /**
   * The UDF bodies ignore their argument and return constants. What the strategy uses is the
   * function's class, which matchSolrFunc and isSolrScoreUDF check.
   */
  private[sql] def registerSolrQueryUDF(sqlContext: SQLContext) =
      sqlContext.udf.register("_query_", (solrFunc: String) => true)

  private[sql] def registerSolrUDFLong(sqlContext: SQLContext)
  = sqlContext.udf.register("solr_long", (solrFunc: String) => 0L)

  private[sql] def registerSolrUDFString(sqlContext: SQLContext)
  = sqlContext.udf.register("solr_string", (solrFunc: String) => "")

  private[sql] def registerSolrUDFDouble(sqlContext: SQLContext)
  = sqlContext.udf.register("solr_double", (solrFunc: String) => 0.0)

  private[sql] def registerSolrUDFBoolean(sqlContext: SQLContext)
  = sqlContext.udf.register("solr_boolean", (solrFunc: String) => true)

  /**
   * score takes no arguments and returns 0.1.
   */
  private[sql] def registerSolrScoreUDF(sqlContext: SQLContext)
  = sqlContext.udf.register("score", () => .1)

  /**
   * Identifies the score UDF by the registering method's name inside the function's class name.
   */
  private[sql] def isSolrScoreUDF(udf: Object) : Boolean = udf.getClass.getName.contains("registerSolrScoreUDF")

  // matches the class names of the functions registered in the registerSolrUDF* methods
  val matchSolrUDF = Pattern.compile("^.*?\\$registerSolrUDF(Long|Double|Boolean|String)\\$1$")

  /**
   * Returns a SolrFunc for a solr_long, solr_double, solr_boolean or solr_string call whose first
   * argument is a literal, pairing the alias with the literal's text and the UDF's result type.
   * Example: solr_double('x') AS y gives SolrFunc("y", "x", DoubleType). The _query_ and score
   * UDFs do not match the pattern.
   */
  private[sql] def matchSolrFunc(funcClassName: String, dataType: DataType, children: Seq[Expression], alias: String) : Option[SolrFunc] = {
    val m = matchSolrUDF.matcher(funcClassName)
    if (m.matches()) {
      children(0) match {
        case Literal(v, _) => Some(SolrFunc(alias, v.toString, dataType))
        case _ => None
      }
    } else {
      None
    }
  }
}
